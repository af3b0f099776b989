package com.altatix.datatrace

/**
 * One problem with a trace description: a path into the description and a short correction.
 */
data class TraceProblem(
    val at: String,
    val message: String,
) {
    /**
     * An empty path stands for the whole description, so only the message shows.
     */
    override fun toString(): String = if (at.isEmpty()) message else "$at: $message"
}
