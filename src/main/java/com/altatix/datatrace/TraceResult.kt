package com.altatix.datatrace

/**
 * What compiling or making a trace returns: either a [Trace] the renderer can draw, or a refusal
 * naming the problems found so the model can correct and resend.
 */
sealed interface TraceResult {
    /** The description, made renderable. [warnings] did not stop it; a warned trace still draws. */
    data class Compiled(
        val trace: Trace,
        val warnings: List<String> = emptyList(),
    ) : TraceResult

    /** Nothing is rendered; [problems] says what to fix. */
    data class Refused(val problems: List<TraceProblem>) : TraceResult {
        init {
            // Building a refusal with no problems throws IllegalArgumentException, so every
            // refusal says what to fix.
            require(problems.isNotEmpty()) { "A refusal names at least one problem." }
        }
    }
}
