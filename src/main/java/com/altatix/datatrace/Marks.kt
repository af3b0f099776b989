package com.altatix.datatrace

/** The states a piece can be drawn in. */
object Marks {
    const val ACTIVE = "active" // the step or piece being looked at right now
    const val RANGE = "range" // still in play
    const val OUT = "out"
    const val DONE = "done"
    const val FOUND = "found" // the answer
    const val NEW = "new" // just added
    const val ERROR = "error" // wrong, or a failed step

    /** The plain meaning of each mark. */
    val MEANING: Map<String, String> = linkedMapOf(
        ACTIVE to "being looked at",
        RANGE to "still in play",
        OUT to "ruled out",
        DONE to "finished",
        FOUND to "the answer",
        NEW to "just added",
        ERROR to "wrong or failed",
    )

    /**
     * Order follows MEANING, since linkedMapOf keeps insertion order; a mark left out of MEANING
     * is also missing here.
     */
    val ALL: List<String> = MEANING.keys.toList()
}
