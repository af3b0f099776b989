/*
 * Holds one string value as a Piece whose kind is always the cell constant.
 */
package com.altatix.datatrace

data class CellPiece(
    override val id: String,
    val value: String,
    override val label: String? = null,
    override val marks: List<String> = emptyList(),
    override val pointers: List<String> = emptyList(),
) : Piece {
    /**
     * Computed from the companion constant rather than passed in, so no instance can carry another
     * kind.
     */
    override val kind: String
        get() = KIND

    companion object {
        const val KIND = "cell"
    }
}
