package com.altatix.datatrace

/** One row of a key: a mark and the meaning it carries. */
data class TraceKey(val mark: String, val meaning: String)
