/*
 * Checks how TraceCompiler turns a JSON trace description into a TraceResult. The result is either
 * Compiled, holding the trace's frames of pieces, its key of marks and any warnings, or Refused,
 * holding every problem found. Most tests compare problem texts in full, so they fix both the
 * wording and the order in which the compiler reports problems. The helpers build a fresh compiler
 * on each call, with default TraceLimits unless a test passes its own, and fail with the printed
 * result when the other outcome comes back.
 */
package com.altatix.datatrace

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class TraceCompilerTest {
    /**
     * Fails when the description is refused; the assertion message is the result itself, so the
     * test report shows its problems.
     */
    private fun compiled(json: String, limits: TraceLimits = TraceLimits()): TraceResult.Compiled {
        val result = TraceCompiler(limits).compile(json)
        assertTrue(result is TraceResult.Compiled, "$result")
        return result as TraceResult.Compiled
    }

    /**
     * Turns each problem into its text, which gives its place, such as "frame 1 › nums: ", before
     * the message.
     */
    private fun problems(json: String, limits: TraceLimits = TraceLimits()): List<String> {
        val result = TraceCompiler(limits).compile(json)
        assertTrue(result is TraceResult.Refused, "$result")
        return (result as TraceResult.Refused).problems.map { it.toString() }
    }

    /** One frame showing [pieces]. */
    private fun frame(pieces: String) = """{"title": "t", "frames": [{"text": "a move", "show": [$pieces]}]}"""

    private fun pieces(pieces: String) = compiled(frame(pieces)).trace.frames[0].pieces

    /**
     * Throws a ClassCastException, failing the test, when the piece is not a line or holds
     * anything but cells.
     */
    private fun cells(piece: Piece) = (piece as LinePiece).items.map { it as CellPiece }

    @Test
    fun `a description with every piece kind compiles into frames of pieces`() {
        // One frame shows each kind the compiler reads, plus a bare JSON list; the second frame
        // has no show, so the test can check that the picture carries over.
        val result = compiled(
            """{"title": "Tour", "summary": "every kind", "code": "look\nmove",
              "frames": [
                {"text": "first", "line": 1, "show": [
                  {"kind": "array", "id": "nums", "values": [2, 5, 8], "pointers": {"lo": 0, "hi": 2}, "marks": {"1": "active"}},
                  {"kind": "stack", "id": "st", "values": [1, 2, 3]},
                  {"kind": "queue", "id": "q", "values": ["a", "b"]},
                  {"kind": "vars", "id": "v", "values": {"lo": 0, "mid": 1}, "marks": {"mid": "active"}},
                  {"kind": "grid", "id": "g", "rows": [[0, 1], [1, 0]], "columns": ["x", "y"], "rowLabels": ["r", "s"], "marks": {"1,0": "found"}},
                  {"kind": "group", "id": "seen", "label": "Seen", "items": [{"kind": "row", "id": "r", "items": [7, 9]}]},
                  {"kind": "cell", "id": "answer", "value": 14, "marks": ["found"]},
                  [4, 6]
                ]},
                {"text": "second", "line": 2}
              ]}""",
        )
        val trace = result.trace
        assertEquals("Tour", trace.title)
        assertEquals("every kind", trace.summary)
        assertEquals(listOf("look", "move"), trace.code)
        val (array, stack, queue, vars, grid) = trace.frames[0].pieces
        // List destructuring stops at five components, so the last three pieces come from the list
        // after its first five.
        val (group, cell, bare) = trace.frames[0].pieces.drop(5)

        val nums = cells(array)
        assertEquals("row", array.kind)
        assertEquals(listOf("2", "5", "8"), nums.map { it.value })
        assertEquals(listOf("0", "1", "2"), nums.map { it.label })
        // lo is 0 and hi is 2, so they land on the first and last cells, and the middle cell has
        // none.
        assertEquals(listOf(listOf("lo"), emptyList(), listOf("hi")), nums.map { it.pointers })
        assertEquals(listOf(Marks.ACTIVE), nums[1].marks)

        assertEquals("column", stack.kind)
        // A stack lists its values last first, so [1, 2, 3] reads 3, 2, 1, and the first of these
        // carries the default top pointer.
        assertEquals(listOf("3", "2", "1"), cells(stack).map { it.value })
        assertEquals(listOf("top"), cells(stack)[0].pointers)
        assertEquals(listOf(listOf("front"), listOf("back")), cells(queue).map { it.pointers })

        assertEquals("column", vars.kind)
        // vars labels each cell with its key, in the order given, and its marks are keyed by those
        // names.
        assertEquals(listOf("lo", "mid"), cells(vars).map { it.label })
        assertEquals(listOf(Marks.ACTIVE), cells(vars)[1].marks)

        grid as GridPiece
        assertEquals(listOf("x", "y"), grid.columns)
        assertEquals(listOf("r", "s"), grid.rowLabels)
        assertEquals(listOf(Marks.FOUND), grid.rows[1][0].marks)

        group as GroupPiece
        assertEquals("Seen", group.label)
        assertEquals(listOf("7", "9"), cells(group.items.single()).map { it.value })
        assertEquals(CellPiece("answer", "14", marks = listOf(Marks.FOUND)), cell)
        assertEquals(listOf("4", "6"), cells(bare).map { it.value })

        // The frame without show keeps the picture, and the key lists the marks used.
        assertEquals(trace.frames[0].pieces, trace.frames[1].pieces)
        assertEquals(2, trace.frames[1].line)
        // The key lists only the marks used, each with its meaning.
        assertEquals(listOf(TraceKey(Marks.ACTIVE, "being looked at"), TraceKey(Marks.FOUND, "the answer")), trace.key)
        assertEquals(emptyList<String>(), result.warnings)
    }

    @Test
    fun `a faulty description is refused with every problem placed`() {
        // Nearly every part is wrong: there is no title, a line past the one-line code, an unknown
        // kind, bad marks and a bad pointer, a ragged grid, a repeated id and a frame without
        // text.
        val problems = problems(
            """{"code": "one",
              "frames": [
                {"text": "a", "line": 3, "show": [
                  {"kind": "tree", "id": "t"},
                  {"kind": "array", "id": "nums", "values": [1, 2], "pointers": {"hi": 5}, "marks": {"0-4": "active", "0": "hot"}},
                  {"kind": "grid", "id": "g", "rows": [[1, 2], [3]]},
                  {"kind": "cell", "id": "nums", "value": 1}
                ]},
                {"show": []}
              ]}""",
        )
        // The compiler collects every problem, not just the first. For nums the mark problems come
        // before the pointer problem, although pointers appear first in the JSON, so the order
        // follows the compiler's checks. The repeated id is reported for the frame, after its
        // pieces.
        assertEquals(
            listOf(
                "Give the trace a title.",
                "frame 1: line 3 is not in the code, which has lines 1–1.",
                "frame 1 › t: tree is not a kind a trace draws: ${PieceReader.KINDS.joinToString()}.",
                "frame 1 › nums: mark 0-4 is outside its indices 0–1.",
                "frame 1 › nums: \"hot\" is not a mark: ${Marks.ALL.joinToString()}.",
                "frame 1 › nums: pointer hi is 5, outside nums's indices 0–1.",
                "frame 1 › g: row 1 has 1 cells, row 0 has 2: every row is as wide.",
                "frame 1: Two pieces are called nums: give each its own id.",
                "frame 2: Say in a line what this move does.",
            ),
            problems,
        )
        // Broken JSON gives a single problem; only its start is fixed, because the rest comes from
        // the parser.
        assertTrue(problems("{title}").single().startsWith("The trace is not JSON: "))
    }

    @Test
    fun `the prompt names every piece kind, input kind and mark`() {
        // Keeps the prompt in step with the readers: each piece kind must appear quoted, along
        // with each input kind, each mark with its meaning in parentheses, and the show functions
        // a program calls.
        PieceReader.KINDS.forEach { assertTrue(TraceShape.PROMPT.contains("\"$it\""), it) }
        TraceInput.KINDS.forEach { assertTrue(TraceShape.PROMPT.contains(it), it) }
        Marks.MEANING.forEach { (mark, meaning) -> assertTrue(TraceShape.PROMPT.contains("$mark ($meaning)"), mark) }
        listOf("show.step", "show.remove", "show.vars", "function trace(input, show)").forEach {
            assertTrue(TraceShape.PROMPT.contains(it), it)
        }
    }

    @Test
    fun `marks take an index, a range or a star`() {
        // Marks add up in the order of their keys. "*" marks every cell, "1-2" covers cells 1 and
        // 2 inclusive, and an index can take a list, so cell 3 ends with range, done and found.
        val marked = pieces("""{"kind": "array", "id": "a", "values": [1, 2, 3, 4], "marks": {"*": "range", "1-2": "out", "3": ["done", "found"]}}""")
        assertEquals(
            listOf(listOf("range"), listOf("range", "out"), listOf("range", "out"), listOf("range", "done", "found")),
            cells(marked.single()).map { it.marks },
        )
        // "2-1" runs backwards, "-1" and "x" are not forms the compiler reads, and index 2 is past
        // the last index of a two-value array.
        val bad = problems(frame("""{"kind": "array", "id": "a", "values": [1, 2], "marks": {"2-1": "out", "-1": "out", "x": "out", "2": "out"}}"""))
        assertEquals(
            listOf(
                "frame 1 › a: mark 2-1 is an empty range.",
                "frame 1 › a: mark -1 is not an index, a range like \"2-5\", or \"*\".",
                "frame 1 › a: mark x is not an index, a range like \"2-5\", or \"*\".",
                "frame 1 › a: mark 2 is outside its indices 0–1.",
            ),
            bad,
        )
    }

    @Test
    fun `a pointer at null, -1 or one past the end points nowhere, one further is refused`() {
        // In an array of two, lo at 2 is one past the end and hi at -1 points nowhere, as does
        // null. Only at lands, on cell 1.
        val line = pieces("""{"kind": "array", "id": "a", "values": [1, 2], "pointers": {"lo": 2, "hi": -1, "mid": null, "at": 1}}""")
        assertEquals(listOf(emptyList(), listOf("at")), cells(line.single()).map { it.pointers })
        // Index 3 is two past the end and 0.5 is not a whole number. On the empty row, x at 1 is
        // refused, while y at 0, one past its end, is not reported.
        assertEquals(
            listOf(
                "frame 1 › a: pointer lo is 3, outside a's indices 0–1.",
                "frame 1 › a: pointer hi is an index (a whole number), or null when it points nowhere.",
                "frame 1 › e: pointer x is 1, but e is empty.",
            ),
            problems(frame("""{"kind": "array", "id": "a", "values": [1, 2], "pointers": {"lo": 3, "hi": 0.5}},
                {"kind": "row", "id": "e", "items": [], "pointers": {"x": 1, "y": 0}}""")),
        )
    }

    @Test
    fun `a stack points at its top and a queue at both ends unless the trace says otherwise`() {
        // Naming top as null drops the stack's default top pointer, and peek at 1 lands on the
        // middle cell. Naming back as null leaves the queue with only front, and an empty stack
        // draws no cells.
        val (stack, queue, empty) = pieces(
            """{"kind": "stack", "id": "s", "values": [1, 2, 3], "pointers": {"top": null, "peek": 1}},
               {"kind": "queue", "id": "q", "values": [7], "pointers": {"back": null}},
               {"kind": "stack", "id": "e", "values": []}""",
        )
        assertEquals(listOf(emptyList(), listOf("peek"), emptyList()), cells(stack).map { it.pointers })
        assertEquals(listOf("3", "2", "1"), cells(stack).map { it.value })
        assertEquals(listOf(listOf("front")), cells(queue).map { it.pointers })
        assertEquals(emptyList<Piece>(), (empty as LinePiece).items)
    }

    @Test
    fun `ids by value name cells by their values, and equal values clash`() {
        val line = pieces("""{"kind": "array", "id": "a", "values": [3, 1], "ids": "value"}""")
        // With ids by value, each cell is named by the piece id, a colon and its value, so two
        // equal values give the same id.
        assertEquals(listOf("a:3", "a:1"), cells(line.single()).map { it.id })
        assertEquals(
            listOf("frame 1: Two pieces are called a:3: give each its own id."),
            problems(frame("""{"kind": "array", "id": "a", "values": [3, 3], "ids": "value"}""")),
        )
    }

    @Test
    fun `vars marks name its values`() {
        // A vars mark must name one of its keys, a key's value must not be a list, and values
        // given as a list are refused with an example of the object vars takes.
        assertEquals(
            listOf(
                "frame 1 › v: marks names hi, which is not one of its values.",
                "frame 1 › v: list is not a plain value: draw it as its own piece.",
                "frame 1 › w: vars takes values: {\"lo\": 0, \"hi\": 6}.",
            ),
            problems(frame("""{"kind": "vars", "id": "v", "values": {"lo": 0, "list": [1]}, "marks": {"hi": "active"}},
                {"kind": "vars", "id": "w", "values": [1]}""")),
        )
    }

    @Test
    fun `grid marks are a row and a column, and headings match its shape`() {
        // Three numbers make no grid mark, row 2 is past a two-row grid, and the headings must
        // match its two columns and two rows.
        assertEquals(
            listOf(
                "frame 1 › g: mark 0,1,1 is not a row and a column, such as \"2,3\".",
                "frame 1 › g: mark 2,0 is outside the grid.",
                "frame 1 › g: It has 1 column headings for 2 columns.",
                "frame 1 › g: It has 3 row labels for 2 rows.",
            ),
            problems(frame("""{"kind": "grid", "id": "g", "rows": [[1, 2], [3, 4]], "marks": {"0,1,1": "out", "2,0": "out"},
                "columns": ["x"], "rowLabels": ["a", "b", "c"]}""")),
        )
    }

    @Test
    fun `the first frame must show a picture`() {
        // A later frame without show keeps the picture before it, but the first frame has no
        // picture to keep.
        assertEquals(
            listOf("frame 1: The first frame shows nothing: give show, a list of pieces."),
            problems("""{"title": "t", "frames": [{"text": "a"}]}"""),
        )
    }

    @Test
    fun `the key follows the order of the marks, and a long caption is a warning`() {
        // 41 words only brings a warning: the trace still compiles.
        val long = List(41) { "word" }.joinToString(" ")
        val result = compiled(
            """{"title": "t", "frames": [{"text": "$long", "show": [{"kind": "cell", "value": 1, "marks": ["error", "new", "active"]}]}]}""",
        )
        // The cell gives error, new, active, yet the key comes out active, new, error.
        assertEquals(listOf(Marks.ACTIVE, Marks.NEW, Marks.ERROR), result.trace.key.map { it.mark })
        assertEquals(listOf("frame 1 says 41 words: keep it to what the picture cannot show."), result.warnings)
    }

    @Test
    fun `the limits hold depth, cells and frames`() {
        val limits = TraceLimits(frames = 2, cells = 3, depth = 2)
        // Bare lists get generated names: the first piece is p1 and its first item is p1[0], where
        // the depth problem is placed. The cell count is reported for the frame as a whole.
        assertEquals(
            listOf(
                "frame 1 › p1 › p1[0]: Pieces nest 2 deep at most.",
                "frame 1: It draws 4 cells, more than 3: use a smaller example.",
            ),
            problems(frame("""[[1]], [1, 2, 3, 4]"""), limits),
        )
        // Three frames against a limit of 2 is a problem of the whole trace, so its text names no
        // frame.
        assertEquals(
            listOf("It has 3 frames, more than 2: show fewer moves, or a smaller example."),
            problems("""{"title": "t", "frames": [{"text": "a", "show": []}, {"text": "b"}, {"text": "c"}]}""", limits),
        )
    }
}
