package com.altatix.datatrace

import tools.jackson.databind.JsonNode

/** One way a trace can run differently: its extra inputs, named and given a default. */
data class TraceInput(
  val name: String,
  val kind: String,
  val default: JsonNode,
  val options: List<JsonNode> = emptyList(),
  /** What you call the input in your own words. */
  val label: String? = null,
) {
  companion object {
    const val NUMBER = "number"
    const val TEXT = "text"
    const val LIST = "list"
    const val CHOICE = "choice"
    /**
     * Every accepted input has one of these kinds; read rejects any other kind string.
     */
    val KINDS = listOf(NUMBER, TEXT, LIST, CHOICE)
  }
}
