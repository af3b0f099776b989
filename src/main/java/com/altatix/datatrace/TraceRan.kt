package com.altatix.datatrace

import tools.jackson.databind.JsonNode

/**
 * What running a program came to: the frames it called `show.step` on, or its fault, with the line when known.
 */
sealed interface TraceRan {
    data class Frames(val frames: JsonNode) : TraceRan

    /**
     * line is null when the fault's line is not known.
     */
    data class Failed(val message: String, val line: Int? = null) : TraceRan
}
