/*
 * Bundles one trace into a single value: a title and its frames, with every other field defaulting
 * to empty or null.
 */
package com.altatix.datatrace

import tools.jackson.databind.JsonNode

/**
 * As a data class, equality, hashing and copy cover all eight fields.
 */
data class Trace(
    val title: String,
    val frames: List<TraceFrame>,
    val summary: String = "",
    val code: List<String> = emptyList(),
    val key: List<TraceKey> = emptyList(),
    val inputs: List<TraceInput> = emptyList(),
    val program: String? = null,
    val given: JsonNode? = null,
)
