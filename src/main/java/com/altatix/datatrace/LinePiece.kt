/*
 * Holds an ordered list of Pieces as a line whose kind the caller supplies.
 */
package com.altatix.datatrace

data class LinePiece(
    override val kind: String,
    override val id: String,
    override val label: String? = null,
    val items: List<Piece> = emptyList(),
    override val marks: List<String> = emptyList(),
    override val pointers: List<String> = emptyList(),
) : Piece {
    companion object {
        const val ROW = "row"
        const val COLUMN = "column"
    }
}
