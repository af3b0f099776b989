/*
 * Turns one frame's `show` JSON into a tree of pieces, recording each mistake as a TraceProblem
 * instead of stopping. frame walks the top-level list and hands each node to piece, which picks a
 * builder by the node's shape or `kind`: cell, line, vars, grid or group. Builders call back into
 * piece for their children, one level deeper each time. Every finished piece passes through own,
 * which records its id and counts cells in state kept on the instance, so one reader serves one
 * frame. A piece whose child failed is dropped whole, but the child's problems are already in the
 * list.
 */
package com.altatix.datatrace

import tools.jackson.databind.JsonNode
import tools.jackson.databind.node.IntNode

/**
 * Reads `show`, the pieces a frame draws, into [Piece]s.
 *
 * Every problem is collected into [problems], never thrown, so all of a frame's mistakes are
 * reported together.
 */
class PieceReader(
    private val limits: TraceLimits,
    private val problems: MutableList<TraceProblem>,
    private val frame: String
) {
    /** Ids already used in this frame. */
    private val ids = HashSet<String>()
    /** Cells drawn in this frame, held to `limits.cells`. */
    private var cells = 0

    /**
     * Top-level pieces get fallback ids by 1-based position, so the second unnamed node is `p2`. A
     * node that fails is left out and the rest are kept. The cell limit is checked once, after the
     * whole tree is built, so the count includes nested cells.
     */
    fun frame(show: JsonNode): List<Piece> {
        val pieces = show.mapIndexedNotNull { at, node -> piece(node, frame, "p${at + 1}", depth = 1) }
        if (cells > limits.cells) {
            problem(frame, "It draws $cells cells, more than ${limits.cells}: use a smaller example.")
        }
        return pieces
    }

    /**
     * `at` is the parent's path, used in messages, and `fallback` is the id used when the node
     * names none. A null result means the node cannot be drawn, and its problem is already
     * recorded.
     */
    private fun piece(node: JsonNode, at: String, fallback: String, depth: Int): Piece? {
        // Top-level pieces start at depth 1 and each child is one deeper. With a limit of 3, a
        // piece inside a group inside a group is the deepest allowed.
        if (depth > limits.depth) {
            problem(at, "Pieces nest ${limits.depth} deep at most.")
            return null
        }
        // `[1, 2, 3]` — a row, because that is what it draws.
        if (node.isArray) return line(LinePiece.ROW, fallback, null, node, "$at › $fallback", depth)?.let { own(it) }
        // `5` — a cell, because that is what it draws: a row may mix pieces and plain values.
        if (!node.isObject) {
            // Any value that is neither object nor array (number, string, boolean or null) becomes
            // a cell showing its scalar text.
            return own(CellPiece(fallback, scalar(node)))
        }

        // An object without `id` takes the position-based fallback, such as `xs[2]` for the third
        // child of a line called xs.
        val id = node.text("id").ifEmpty { fallback }
        val place = "$at › $id"
        val label = node.text("label").ifEmpty { null }
        val kind = node.text("kind")

        // Each builder records its own problem before returning null. `?: return null` then drops
        // the node before it is marked or registered.
        val piece = when (kind) {
            VARS -> vars(id, label, node, place)
            "" -> {
                problem(place, "Say its kind: ${KINDS.joinToString()}.")
                null
            }
            CellPiece.KIND -> cell(id, label, node, place)
            LinePiece.ROW, LinePiece.COLUMN, ARRAY, STACK, QUEUE ->
                line(kind, id, label, node.get("items") ?: node.get("values"), place, depth, node)
            GridPiece.KIND -> grid(id, label, node, place, depth)
            GroupPiece.KIND -> group(id, label, node, place, depth)
            else -> {
                problem(place, "$kind is not a kind a trace draws: ${KINDS.joinToString()}.")
                null
            }
        } ?: return null

        // `mark` marks the piece itself, on top of any `marks` its builder applied to its parts.
        // Unknown mark names are reported and skipped.
        val marked = node.get("mark")?.let { piece.marked(marks(it, place)) } ?: piece
        return own(marked)
    }

    /**
     * A cell with no `value` still builds, reading the absent value through scalar. Only a list or
     * an object as its value is refused.
     */
    private fun cell(id: String, label: String?, node: JsonNode, place: String): Piece? {
        val value = node.get("value")
        if (value?.isContainer == true) {
            problem(place, "A cell holds one value; put a row or a group around several.")
            return null
        }
        return CellPiece(id, scalar(value), label, node.get("marks")?.let { marks(it, place) }.orEmpty())
    }

    /**
     * Builds rows, columns, arrays, stacks and queues. `node` is null when the line is a bare JSON
     * array, so a bare array has no `index`, `ids`, `marks` or `pointers` and takes its children
     * straight from the array.
     */
    private fun line(
        kind: String,
        id: String,
        label: String?,
        values: JsonNode?,
        place: String,
        depth: Int,
        node: JsonNode? = null
    ): Piece? {
        if (values == null || !values.isArray) {
            problem(place, "Give its items as a list.")
            return null
        }

        // An array numbers its items; any other line does so only when it says `index: true`.
        val indexed = kind == ARRAY || node?.get("index")?.asBoolean(false) == true

        // `"ids": "value"` — a plain child takes its value as its id (`id:a`) instead of its
        // position (`id[0]`).
        val byValue = node?.text("ids") == "value"
        // With `"ids": "value"`, line xs with values [4, 7] gets children `xs:4` and `xs:7`. A
        // repeated value gives a repeated id, which own reports. Lists and objects inside the line
        // keep the positional `xs[1]` form.
        val built = values.mapIndexed { at, item ->
            if (byValue && !item.isContainer) piece(item, place, "$id:${scalar(item)}", depth + 1)
            else piece(item, place, "$id[$at]", depth + 1)
        }
        // Every child is built before this check, so all children's problems are reported even
        // though one failure drops the whole line.
        if (built.any { it == null }) return null

        // The list is mutable because marks and pointers below replace items in place by index.
        // Index labels follow the given order, before a stack is reversed.
        val items = built.filterNotNull()
            .mapIndexed { at, piece -> if (indexed) piece.labelled("$at") else piece }
            .toMutableList()

        // `"marks": { "3": "active", "0-6": "range", ... }` — writes to items by index. For a single
        // index: `"3": "active"`; for a contiguous range: `"0-6": "range"` (inclusive `0..6`);
        // `"*": "range"` does all indices.
        node?.get("marks")?.let { marks ->
            if (!marks.isObject) {
                problem(place, "marks is {\"3\": \"active\", \"0-6\": \"range\"}: an index or a range, and a mark.")
            } else {
                marks.properties().forEach { (key, mark) ->
                    val indices = indices(key, items.size, place) ?: return@forEach
                    val given = marks(mark, place)
                    for (at in indices) items[at] = items[at].marked(given)
                }
            }
        }

        // A stack points at its top and a queue at both ends, unless the trace names those
        // pointers itself.
        val pointers = LinkedHashMap<String, JsonNode>()
        // Given pointers keep their order. A non-object value is reported, and the line is still
        // built without them.
        node?.get("pointers")?.let { pointed ->
            if (!pointed.isObject) {
                problem(place, "pointers is {\"lo\": 0, \"mid\": 3}: a name and an index.")
            } else {
                pointed.properties().forEach { (name, at) -> pointers[name] = at }
            }
        }

        // An empty stack or queue gets no default pointers, so none can fall outside it.
        if (items.isNotEmpty()) {
            when (kind) {
                // putIfAbsent lets a trace override the defaults. An explicit `"top": null` also
                // suppresses the stack's top pointer, because a JSON null is a present value. A
                // stack of 4 items points `top` at index 3; a queue of 4 points `front` at 0 and
                // `back` at 3.
                STACK -> pointers.putIfAbsent("top", intNode(items.size - 1))
                QUEUE -> {
                    pointers.putIfAbsent("front", intNode(0))
                    pointers.putIfAbsent("back", intNode(items.size - 1))
                }
            }
        }

        // A pointer that is null, -1 or one past the last item points nowhere and draws nothing.
        for ((name, at) in pointers) {
            // asInt is reached only for integral values, because of the `||` short-circuit. With 5
            // items, -1 and 5 are skipped silently and 4 marks the last item. 6 is reported as out
            // of range, and `"2"` or 2.5 is reported as not a whole number.
            if (!at.isNull && (!at.isIntegralNumber || (at.asInt() != -1 && at.asInt() != items.size))) {
                if (!at.isIntegralNumber) {
                    problem(place, "pointer $name is an index (a whole number), or null when it points nowhere.")
                    continue
                }
                val index = at.asInt()
                if (index !in items.indices) {
                    problem(
                        place,
                        "pointer $name is $index, " +
                            "${if (items.isEmpty()) "but $id is empty" else "outside $id's indices 0–${items.size - 1}"}."
                    )
                    continue
                }
                // Pointers are applied by index before reversal, so a stack's `top` at size - 1
                // stays on its last given item, which the reversal then puts first.
                items[index] = items[index].pointed(name)
            }
        }

        // Columns and stacks are laid out as columns and every other kind as a row. A stack's
        // items are reversed so its last item comes first.
        return LinePiece(
            if (kind == LinePiece.COLUMN || kind == STACK) LinePiece.COLUMN else LinePiece.ROW,
            id,
            label,
            if (kind == STACK) items.reversed() else items
        )
    }

    /**
     * Values become a column of cells, one per name in object order. Each cell is labelled with
     * its name and gets the id `id.name`, such as `v.lo`.
     */
    private fun vars(id: String, label: String?, node: JsonNode, place: String): Piece? {
        val vars = node.get("values")
        if (vars == null || !vars.isObject) {
            problem(place, "vars takes values: {\"lo\": 0, \"hi\": 6}.")
            return null
        }
        // `marks` names vars: `{ "mid": "active" }`. A name that is not one of its values is a
        // problem.
        node.get("marks")?.let { marks ->
            if (!marks.isObject) {
                problem(place, "marks of vars is {\"mid\": \"active\"}: a name and a mark.")
            } else {
                // Names in marks that are not among the values are only reported; the vars piece
                // is still built.
                marks.propertyNames()
                    .filter { vars.get(it) == null }
                    .forEach { problem(place, "marks names $it, which is not one of its values.") }
            }
        }
        // A list or object value is reported and left out, but the remaining values are still
        // built.
        val items = vars.properties().mapNotNull { (name, value) ->
            if (value.isContainer) {
                problem(place, "$name is not a plain value: draw it as its own piece.")
                null
            } else own(
                CellPiece(
                    "$id.$name",
                    scalar(value),
                    name,
                    node.get("marks")?.let { marks -> marks.get(name)?.let { marks(it, place) } }.orEmpty()
                )
            )
        }
        return LinePiece(LinePiece.COLUMN, id, label, items)
    }

    private fun grid(id: String, label: String?, node: JsonNode, place: String, depth: Int): Piece? {
        val rows = node.get("rows")
        // Every row must itself be a list, and one non-list row refuses the whole grid.
        if (rows == null || !rows.isArray || !rows.all { it.isArray }) {
            problem(place, "A grid takes rows: a list of lists.")
            return null
        }
        // Children get ids by row, then column, such as `g[1][2]`.
        val built = rows.mapIndexed { r, row ->
            row.mapIndexed { c, cell -> piece(cell, place, "$id[$r][$c]", depth + 1) }
        }
        if (built.any { row -> row.any { it == null } }) return null
        val cells = built.map { row -> row.filterNotNull().toMutableList() }

        // Row 0 sets the width. Ragged rows are reported, but the grid is still returned with
        // them.
        val width = cells.firstOrNull()?.size ?: 0
        cells.forEachIndexed { at, row ->
            if (row.size != width) problem(place, "row $at has ${row.size} cells, row 0 has $width: every row is as wide.")
        }

        node.get("marks")?.let { marks ->
            if (!marks.isObject) {
                problem(place, "marks of a grid is {\"2,3\": \"active\"}: a row and a column, and a mark.")
            } else marks.properties().forEach { (coordinate, mark) ->
                // A key is exactly one comma with a whole number on each side.
                val parts = coordinate.split(",").map { it.trim().toIntOrNull() }
                val r = parts.getOrNull(0)
                val c = parts.getOrNull(1)
                // "2,3" marks row 2, column 3, and spaces around either number are trimmed. "2"
                // lacks a column and "1,2,3" has two commas, so both are reported.
                if (r == null || c == null || coordinate.count { it == ',' } != 1) {
                    problem(place, "mark $coordinate is not a row and a column, such as \"2,3\".")
                } else if (r !in cells.indices || c !in cells[r].indices) {
                    // The column is checked against that row's own length, so a mark on a ragged
                    // row cannot reach past its end.
                    problem(place, "mark $coordinate is outside the grid.")
                } else cells[r][c] = cells[r][c].marked(marks(mark, place))
            }
        }

        // Absent or null headings and labels mean none. A count that differs from the grid's shape
        // is reported, but the lists are still kept.
        val columns = strings(node.get("columns"), "columns", place)
        val rowLabels = strings(node.get("rowLabels"), "rowLabels", place)
        if (columns.isNotEmpty() && columns.size != width) {
            problem(place, "It has ${columns.size} column headings for $width columns.")
        }
        if (rowLabels.isNotEmpty() && rowLabels.size != cells.size) {
            problem(place, "It has ${rowLabels.size} row labels for ${cells.size} rows.")
        }
        return GridPiece(id, label, cells, columns, rowLabels)
    }

    private fun group(id: String, label: String?, node: JsonNode, place: String, depth: Int): Piece? {
        val items = node.get("items")
        if (items == null || !items.isArray) {
            problem(place, "A group takes items: the pieces inside it.")
            return null
        }
        // A group's children may be of any kind and are named `id[0]`, `id[1]` and so on, in
        // order.
        val built = items.mapIndexed { at, item -> piece(item, place, "$id[$at]", depth + 1) }
        if (built.any { it == null }) return null
        return GroupPiece(id, label, built.filterNotNull())
    }

    /** One mark's key over [size] items: an index, a contiguous range, or `"*"` for everything. */
    private fun indices(key: String, size: Int, place: String): IntRange? {
        // With 7 items, "*" gives 0..6, "3" gives 3..3 and "0-6" gives 0..6. A negative index such
        // as "-1" is read as a range with no start and reported. "1-2-3" has three parts and is
        // reported too.
        val range = when {
            key.trim() == "*" -> 0 until size
            key.contains('-') -> key.split("-").map { it.trim().toIntOrNull() }
                .takeIf { it.size == 2 }?.let { (from, to) ->
                    if (from == null || to == null) null else from..to
                }
            else -> key.trim().toIntOrNull()?.let { it..it }
        }
        if (range == null) {
            problem(place, "mark $key is not an index, a range like \"2-5\", or \"*\".")
            return null
        }
        // A reversed range like `"3-1"` is empty; only `*` over no items may be empty.
        if (range.isEmpty() && key.trim() != "*") {
            problem(place, "mark $key is an empty range.")
            return null
        }
        // With 5 items, "2-9" is reported because 9 is past index 4. "*" over no items is empty,
        // passes and marks nothing.
        if (!range.isEmpty() && (range.first < 0 || range.last >= size)) {
            problem(place, "mark $key is outside its indices 0–${size - 1}.")
            return null
        }
        return range
    }

    private fun marks(node: JsonNode, place: String): List<String> {
        // Accepts a single name or a list of names. Unknown names are reported and dropped, and
        // known ones are kept in order.
        val marks = if (node.isArray) node.map { it.asString("") } else listOf(node.asString(""))
        marks.filter { it !in Marks.ALL }.forEach {
            problem(place, "\"$it\" is not a mark: ${Marks.ALL.joinToString()}.")
        }
        return marks.filter { it in Marks.ALL }
    }

    private fun strings(node: JsonNode?, field: String, place: String): List<String> {
        // An absent or null field means no entries. A list holding any list or object is refused
        // as a whole.
        if (node == null || node.isNull) return emptyList()
        if (!node.isArray || node.any { it.isContainer }) {
            problem(place, "$field is a list of words.")
            return emptyList()
        }
        return node.map { scalar(it) }
    }

    private fun own(piece: Piece): Piece {
        // A repeated id is reported at frame level, not at the piece's place. The piece is still
        // kept, so building goes on.
        if (!ids.add(piece.id)) {
            problem(frame, "Two pieces are called ${piece.id}: give each its own id.")
        }
        // Cells count toward the limit at any depth, including the cells of a vars piece.
        if (piece is CellPiece) cells++
        return piece
    }

    private fun problem(at: String, message: String) {
        problems.add(TraceProblem(at, message))
    }

    companion object {
        const val ARRAY = "array"
        const val STACK = "stack"
        const val QUEUE = "queue"
        const val VARS = "vars"

        /**
         * This order is the order listed in problem messages.
         */
        val KINDS = listOf(CellPiece.KIND, LinePiece.ROW, LinePiece.COLUMN, GridPiece.KIND, GroupPiece.KIND, ARRAY, STACK, QUEUE, VARS)

        /**
         * Absent, missing and JSON null nodes read the same way, so a cell with no value looks
         * like one whose value is null.
         */
        fun scalar(node: JsonNode?): String =
            if (node == null || node.isNull || node.isMissingNode) "" else node.asString("")

        private fun intNode(value: Int): JsonNode = IntNode.valueOf(value)
    }
}
