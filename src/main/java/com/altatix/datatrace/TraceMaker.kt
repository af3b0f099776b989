package com.altatix.datatrace

import tools.jackson.databind.JsonNode
import tools.jackson.databind.node.ObjectNode

/**
 * Makes a [Trace] from a trace description — and, for one with a program, from the program itself.
 *
 * A description either has a `program` (the JavaScript the model wrote, as text) or it does not. With a program,
 * [make] reads its inputs, runs it (it calls `show.step(...)` for each move) and compiles the frames the program
 * makes. A description without a program is compiled as it stands (see [TraceCompiler]); a program and frames
 * together is refused.
 *
 * Running a program goes through [TraceRunner], so [make] is suspend. A program that fails, or one that makes no
 * frames, comes back as problems, each naming the program.
 */
class TraceMaker(
    private val runner: TraceRunner = TraceRunner(),
    private val compiler: TraceCompiler = TraceCompiler(),
    private val limits: TraceLimits = TraceLimits(),
) {
    suspend fun make(script: JsonNode, input: JsonNode? = null): TraceResult {
        val program = script.get("program")
        // No program: the frame path already does all of this, so hand it the description as it stands.
        if (!script.isObject || program == null || program.isNull) return compiler.compile(script)

        // Problems are collected, not returned one at a time, so a single refusal lists every
        // fault in program, frames and inputs.
        val problems = mutableListOf<TraceProblem>()
        if (!program.isString || program.asString().isBlank()) problems +=
            TraceProblem("program", "program is the JavaScript as text: function trace(input, show) { … }.")
        // Absent frames and JSON null frames both count as not given; only real frames conflict
        // with a program.
        if (script.get("frames")?.isNull == false) problems += TraceProblem(
            "",
            "Give a program or frames, not both.",
        )
        // The input check appends to the same list, so its problems join the ones found above.
        val check = TraceInputs(limits, problems)
        val inputs = check.read(script.get("inputs"))
        val values = check.values(inputs, input)
        if (problems.isNotEmpty()) return TraceResult.Refused(problems)

        // Reached only with no problems, so program is a non-blank string here.
        val ran = runner.run(program.asString(), values)
        return when (ran) {
            is TraceRan.Failed -> {
                // A fault at line 7 is reported at "program, line 7"; with no line, at "program".
                val from = ran.line?.let { "program, line $it" } ?: "program"
                TraceResult.Refused(listOf(TraceProblem(from, ran.message)))
            }

            is TraceRan.Frames -> {
                if (ran.frames.size() == 0) {
                    return TraceResult.Refused(
                        listOf(TraceProblem("program", "It called show.step no times: call it once for each move.")),
                    )
                }
                // The compiler's problems are still about the program, so name them that way.
                val description = (script.deepCopy() as ObjectNode)
                    .also { it.remove("program") }
                    .also { it.remove("inputs") }
                    .also { it.set("frames", ran.frames) }
                // An empty path becomes "program"; "frames[2]" becomes "program's frames[2]".
                when (val compiled = compiler.compile(description)) {
                    is TraceResult.Refused -> TraceResult.Refused(
                        compiled.problems.map { it.copy(at = if (it.at.isEmpty()) "program" else "program's ${it.at}") },
                    )
                    is TraceResult.Compiled -> compiled.copy(
                        trace = compiled.trace.copy(inputs = inputs, program = program.asString(), given = values),
                    )
                }
            }
        }
    }
}
