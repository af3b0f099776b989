/*
 * Checks TraceMaker, which takes a script as JSON, with optional values for its inputs, and
 * answers a TraceResult. When a script has a program, its JavaScript function trace(input, show)
 * is run, and the frames it records through show.step are compiled like written ones. Given input
 * values are checked against the script's declared inputs. make is suspending, so the helpers wait
 * on it with runBlocking, and problems are compared as full strings.
 */
package com.altatix.datatrace

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import tools.jackson.databind.JsonNode

class TraceMakerTest {
    private fun json(text: String): JsonNode = TraceCompiler.MAPPER.readTree(text)

    /**
     * Passing no input text gives null, so the program runs on its defaults.
     */
    private fun make(script: String, input: String? = null, maker: TraceMaker = TraceMaker()) =
        runBlocking { maker.make(json(script), input?.let { json(it) }) }

    private fun trace(script: String, input: String? = null): Trace {
        val result = make(script, input)
        assertTrue(result is TraceResult.Compiled, "$result")
        return (result as TraceResult.Compiled).trace
    }

    private fun problems(script: String, input: String? = null, maker: TraceMaker = TraceMaker()): List<String> {
        val result = make(script, input, maker)
        assertTrue(result is TraceResult.Refused, "$result")
        return (result as TraceResult.Refused).problems.map { it.toString() }
    }

    /** A description whose program is [program] as a JSON string, with no inputs. */
    private fun program(program: String) = """{"title": "t", "code": "a\nb", "program": ${TraceCompiler.MAPPER.writeValueAsString(program)}}"""

    /**
     * Binary search for 14 in seven numbers. The object at is changed in place between steps, and
     * the first show.array comes before any step.
     */
    private val search = """{"title": "Binary search", "code": "compare\nfound",
        "inputs": [{"name": "target", "kind": "number", "default": 14},
                   {"name": "nums", "kind": "list", "default": [2, 5, 8, 11, 14, 17, 20]}],
        "program": "function trace(input, show) {\n var nums = input.nums, lo = 0, hi = nums.length - 1, at = {lo: lo, hi: hi};\n show.array('nums', nums, {pointers: at, marks: {}});\n while (lo <= hi) {\n  var mid = Math.floor((lo + hi) / 2); at.lo = lo; at.hi = hi; at.mid = mid;\n  if (nums[mid] === input.target) { show.array('nums', nums, {pointers: at, marks: {[mid]: 'found'}}); show.step('found ' + nums[mid], {line: 2}); return; }\n  show.step('look at ' + nums[mid], {line: 1});\n  if (nums[mid] < input.target) lo = mid + 1; else hi = mid - 1;\n }\n show.step('not there');\n}"}"""

    /** Where each pointer stands in each frame of the array. */
    private fun pointers(trace: Trace) = trace.frames.map { frame ->
        (frame.pieces.single() as LinePiece).items.withIndex()
            .flatMap { (at, item) -> item.pointers.map { it to at } }.toMap()
    }

    @Test
    fun `a program trace records the frames its code computes on the defaults`() {
        val trace = trace(search)
        // With target 14, lo 0 and hi 6 give mid 3, where 11 is too small, so lo becomes 4. Then
        // mid 5 holds 17, which is too big, so hi becomes 4. Then mid 4 finds 14 at index 4.
        assertEquals(listOf("look at 11", "look at 17", "found 14"), trace.frames.map { it.text })
        assertEquals(listOf(1, 1, 2), trace.frames.map { it.line })
        // The pointers were changed in place; each frame keeps the values of its own step.
        assertEquals(listOf(mapOf("lo" to 0, "mid" to 3, "hi" to 6), mapOf("lo" to 4, "mid" to 5, "hi" to 6), mapOf("lo" to 4, "mid" to 4, "hi" to 4)),
            pointers(trace),
        )
        assertEquals(listOf(Marks.FOUND), (trace.frames[2].pieces.single() as LinePiece).items[4].marks)
        assertEquals(listOf("target", "nums"), trace.inputs.map { it.name })
        assertTrue(trace.program!!.startsWith("function trace(input, show)"))
        // given holds the values the run used, which here are the defaults.
        assertEquals(json("""{"target": 14, "nums": [2, 5, 8, 11, 14, 17, 20]}"""), trace.given)
    }

    @Test
    fun `given values run it again, and bad ones are refused`() {
        val trace = trace(search, """{"target": 2}""")
        // With target 2, mid 3 holds 11, so hi becomes 2. Then mid 1 holds 5, so hi becomes 0, and
        // mid 0 finds 2; nums keeps its default.
        assertEquals(listOf("look at 11", "look at 5", "found 2"), trace.frames.map { it.text })
        assertEquals(json("""{"target": 2, "nums": [2, 5, 8, 11, 14, 17, 20]}"""), trace.given)

        // The unknown input is reported first, then the declared inputs in their order; [[1]] is
        // refused for nums.
        assertEquals(
            listOf("input size: This trace has no input called size.", "input target: target is a number.", "input nums: nums is a list of values."),
            problems(search, """{"target": "2", "nums": [[1]], "size": 3}"""),
        )
        val inputs = """{"title": "t", "program": "function trace() {}", "inputs": [
            {"name": "order", "kind": "choice", "default": "up", "options": ["up", "down"]},
            {"name": "n", "kind": "number"}, {"name": "t", "kind": "size", "default": 1}]}"""
        // Problems in the declarations come first, for n with no default and t with an unknown
        // kind. The given value that is not among order's options comes after them.
        assertEquals(
            listOf(
                "input n: Give it a default: the value the trace first runs with.",
                "input t: Its kind is one of number, text, list, choice.",
                "input order: order is one of up, down.",
            ),
            problems(inputs, """{"order": "sideways"}"""),
        )
    }

    @Test
    fun `a bad program is contained and refused at its line`() {
        val endless = program("function trace(input, show) { while (true) {} }")
        // A budget of a billion statements with 300 ms lets the time limit stop the endless loop
        // first.
        val slow = TraceMaker(TraceRunner(statements = 1_000_000_000L, millis = 300))
        assertEquals(listOf("program, line 1: It ran longer than 0.3 seconds without finishing."), problems(endless, maker = slow))
        // Only the start is fixed; the rest of the syntax error comes from the engine.
        assertTrue(problems(program("function trace(input, show) {")).single().startsWith("program, line 1: It does not parse: SyntaxError"))
        // With the default runner, the endless loop hits the statement budget, and a throw is
        // placed at its line, 3. A run without show.step is refused. The 80-frame limit shows up
        // as an error thrown at the looping line, a piece problem is placed in the program's
        // frame, and a script with both a program and frames is refused.
        mapOf(
            endless to "program, line 1: It ran more than 2000000 statements without finishing: a loop that never ends, or an input too large.",
            program("function trace(input, show) {\n show.cell('c', 1);\n throw new Error('no answer');\n}") to
                "program, line 3: It threw Error: no answer",
            program("function trace(input, show) { show.cell('c', 1); }") to
                "program: It called show.step no times: call it once for each move.",
            program("function trace(input, show) {\n for (;;) show.step('again');\n}") to
                "program, line 2: It threw Error: It records more than 80 frames: show fewer moves, or a smaller example.",
            program("function trace(input, show) { show.row('x', 5); show.step('a'); }") to
                "program's frame 1 › x: Give its items as a list.",
            """{"title": "t", "frames": [], "program": "function trace() {}"}""" to "Give a program or frames, not both.",
        ).forEach { (script, problem) -> assertEquals(listOf(problem), problems(script)) }
    }

    @Test
    fun `a piece reads its values at each step until it is removed`() {
        // Frame a shows the stack [1] as 1, and frame b sees the push through the same array as 2,
        // 1. After remove, only the vars piece is left, showing 2.
        val trace = trace(
            program("function trace(input, show) { var s = [1]; show.stack('s', s); show.step('a');" +
                " s.push(2); show.step('b'); show.remove('s'); show.vars({n: 2}); show.step('c'); }"),
        )
        assertEquals(
            listOf(listOf("1"), listOf("2", "1"), listOf("2")),
            trace.frames.map { frame -> (frame.pieces.single() as LinePiece).items.map { (it as CellPiece).value } },
        )
    }
}
