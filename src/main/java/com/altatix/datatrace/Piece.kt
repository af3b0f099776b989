package com.altatix.datatrace

/**
 * One thing drawn in a trace.
 *
 * Four kinds: a single cell (CellPiece), a row or column (LinePiece), a whole grid (GridPiece), or a
 * group of related pieces (GroupPiece).
 *
 * Shared here: the label, the marks, the pointer set, and the setters.
 */
sealed interface Piece {
    val kind: String
    val id: String
    val label: String?
    val marks: List<String>
    val pointers: List<String>

    /**
     * Returns a copy with the new marks appended; duplicates are dropped and each mark keeps its
     * first position, so marking twice is harmless.
     */
    fun marked(more: List<String>): Piece = when (this) {
        is CellPiece -> copy(marks = (marks + more).distinct())
        is LinePiece -> copy(marks = (marks + more).distinct())
        is GridPiece -> copy(marks = (marks + more).distinct())
        is GroupPiece -> copy(marks = (marks + more).distinct())
    }

    /**
     * Pointers follow the same rule: adding a name already present gives back an equal piece, and
     * the receiver is never changed.
     */
    fun pointed(name: String): Piece = when (this) {
        is CellPiece -> copy(pointers = (pointers + name).distinct())
        is LinePiece -> copy(pointers = (pointers + name).distinct())
        is GridPiece -> copy(pointers = (pointers + name).distinct())
        is GroupPiece -> copy(pointers = (pointers + name).distinct())
    }

    /** Fill in the label only when nothing is set yet; an explicit label is never overwritten. */
    fun labelled(text: String): Piece = if (label != null) this else when (this) {
        is CellPiece -> copy(label = text)
        is LinePiece -> copy(label = text)
        is GridPiece -> copy(label = text)
        is GroupPiece -> copy(label = text)
    }
}
