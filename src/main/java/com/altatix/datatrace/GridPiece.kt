/*
 * Holds a two-dimensional table of Pieces as a Piece whose kind is always the grid constant.
 */
package com.altatix.datatrace

data class GridPiece(
    override val id: String,
    override val label: String? = null,
    val rows: List<List<Piece>> = emptyList(),
    val columns: List<String> = emptyList(),
    val rowLabels: List<String> = emptyList(),
    override val marks: List<String> = emptyList(),
    override val pointers: List<String> = emptyList(),
) : Piece {
    override val kind: String
        get() = KIND

    companion object {
        const val KIND = "grid"
    }
}
