/*
 * Holds an ordered list of child Pieces, so groups can nest other Pieces into a tree.
 */
package com.altatix.datatrace

data class GroupPiece(
    override val id: String,
    override val label: String? = null,
    val items: List<Piece> = emptyList(),
    override val marks: List<String> = emptyList(),
    override val pointers: List<String> = emptyList(),
) : Piece {
    /**
     * Fixed to the group constant for every instance.
     */
    override val kind: String
        get() = KIND

    companion object {
        const val KIND = "group"
    }
}
