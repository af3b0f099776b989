package com.altatix.datatrace

/**
 * The wire reply for a trace run: the compiled trace plus any compile warnings,
 * or the problems that refused it.
 */
data class TraceRun(
    val trace: Trace? = null,
    val problems: List<String> = emptyList(),
    val warnings: List<String> = emptyList(),
) {
    companion object {
        /**
         * Compiled results leave problems empty; refused ones carry no trace or warnings, and each
         * problem becomes its toString text.
         */
        fun of(result: TraceResult): TraceRun =
            when (result) {
                is TraceResult.Compiled ->
                    TraceRun(trace = result.trace, warnings = result.warnings)

                is TraceResult.Refused -> TraceRun(problems = result.problems.map { it.toString() })
            }
    }
}
