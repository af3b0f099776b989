package com.altatix.datatrace

/** One moment: what it shows, what it says, and which line of the code makes it true. */
public data class TraceFrame(val text: String, val pieces: List<Piece>, val line: Int? = null)
