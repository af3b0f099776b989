package com.altatix.datatrace

import tools.jackson.databind.JsonNode
import tools.jackson.databind.node.ObjectNode

/** Reads a trace's declared inputs and fills in the values a run did not give,
 * gathering everything a bad answer looks like into one report. */
internal class TraceInputs(private val limits: TraceLimits, private val problems: MutableList<TraceProblem>) {
  /** The declared inputs, validated: a bad one becomes problems, the rest are kept. */
  fun read(node: JsonNode?): List<TraceInput> {
    // A missing or null inputs field means the trace declares no inputs, with no problem reported.
    if (node == null || node.isNull) return emptyList()
    if (!node.isArray) {
      problem("inputs", "inputs is a list: [{\"name\", \"kind\", \"default\"}].")
      return emptyList()
    }
    val names = HashSet<String>()
    return node.mapIndexedNotNull { index, item ->
      val name = item.text("name")
      // A nameless input is placed by its 1-based position, such as "input 3".
      val at = "input ${name.ifEmpty { "${index + 1}" }}"
      val kind = item.text("kind")
      val default = item["default"]
      val options = item["options"].takeIf { it != null && it.isArray }?.toList().orEmpty()
      when {
        !item.isObject -> {
          problem(at, "An input is {\"name\", \"kind\", \"default\", \"options\"?}.")
          null
        }
        !NAME.matches(name) -> {
          problem(at, "Give it a name the program reads, such as target.")
          null
        }
        // This runs only for a valid name, so the first input with a name is kept and later ones
        // are rejected.
        !names.add(name) -> {
          problem(at, "Two inputs are called $name.")
          null
        }
        kind !in TraceInput.KINDS -> {
          problem(at, "Its kind is one of ${TraceInput.KINDS.joinToString()}.")
          null
        }
        default == null || default.isNull -> {
          problem(at, "Give it a default: the value the trace first runs with.")
          null
        }
        // A choice needs at least one option and only scalar options; other kinds keep options
        // unchecked.
        kind == TraceInput.CHOICE && (options.isEmpty() || options.any { it.isContainer }) -> {
          problem(at, "A choice gives its options: a list of values.")
          null
        }
        else -> {
          val label = item.text("label").ifEmpty { null }
          // The default is checked like any run value, so a choice's default must be one of its
          // options.
          TraceInput(name, kind, default, options, label).takeIf { check(it, default, at) }
        }
      }
    }
  }

  /** What a run actually uses: the inputs it was given, and the default behind every input it
   * was not, checked against the kind either way. Also catches an argument the trace does not
   * declare. */
  fun values(inputs: List<TraceInput>, given: JsonNode?): ObjectNode {
    val values = TraceCompiler.MAPPER.createObjectNode()
    if (given != null && given.isObject) {
      // An undeclared argument is reported, but the declared values are still built.
      given.propertyNames()
        .filter { name -> inputs.none { it.name == name } }
        .forEach { problem("input $it", "This trace has no input called $it.") }
    }
    for (input in inputs) {
      // An explicit null counts as not given, so the default is used.
      val value = given?.get(input.name)?.takeUnless { it.isNull } ?: input.default
      // A value that fails its check is left out of the result; only the problem records it.
      if (check(input, value, "input ${input.name}")) values.set(input.name, value)
    }
    return values
  }

  private fun check(input: TraceInput, value: JsonNode, at: String): Boolean {
    val detail = when (input.kind) {
      TraceInput.NUMBER -> if (value.isNumber) null else "is a number"
      TraceInput.TEXT -> if (value.isString) null else "is text"
      TraceInput.LIST -> when {
        !value.isArray || value.any { it.isContainer } -> "is a list of values"
        // With cells 400, a list of 401 values is rejected.
        value.size() > limits.cells -> "takes at most ${limits.cells} values"
        else -> null
      }
      else -> if (value in input.options) {
        null
      } else {
        "is one of ${input.options.joinToString { PieceReader.scalar(it) }}"
      }
    }
    if (detail != null) {
      problem(at, "${input.name} $detail.")
      return false
    }
    return true
  }

  private fun problem(at: String, message: String) {
    problems += TraceProblem(at, message)
  }

  private companion object {
    /** A name the program can read: a plain identifier. */
    val NAME = Regex("[A-Za-z_\$][A-Za-z0-9_\$]*")
  }
}
