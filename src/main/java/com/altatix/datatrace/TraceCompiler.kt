/*
 * Turns a JSON trace script into either a compiled Trace with warnings, or a list of problems that
 * refuse it. compile(text) parses with the shared MAPPER and passes the tree to compile(node).
 * That method checks the title, the code panel and each frame, and keeps collecting problems
 * instead of stopping at the first one. Frames must be read in order, because a frame without show
 * reuses the previous frame's pieces. Only when there are no problems does it gather the marks
 * used anywhere in the pieces and build the key from them.
 */
package com.altatix.datatrace

import tools.jackson.core.JacksonException
import tools.jackson.databind.JsonNode
import tools.jackson.databind.json.JsonMapper

/**
 * Builds a [Trace] from JSON.
 *
 * ```
 * { "title": "a title", "summary": "one line",          // summary optional
 *   "code": ["line a", "line b"],                       // optional, or just one string
 *   "frames": [ { "text": "what happens here", "show": [pieces],
 *                 "line": 1 }, ... ] }                  // line optional; omit show to keep
 * ```
 */
public class TraceCompiler(private val limits: TraceLimits = TraceLimits()) {
    public fun compile(text: String): TraceResult {
        val node = try {
            MAPPER.readTree(text)
        } catch (e: JacksonException) {
            // A parse error becomes a single problem with an empty location, the same shape
            // refused() builds.
            return refused("The trace is not JSON: ${e.originalMessage}")
        }
        return compile(node)
    }

    public fun compile(script: JsonNode): TraceResult {
        if (!script.isObject) return refused("A trace is a JSON object: {\"title\", \"code\"?, \"frames\"}.")
        val problems = mutableListOf<TraceProblem>()
        val warnings = mutableListOf<String>()

        val title = script.text("title")
        if (title.isEmpty()) problems += TraceProblem("", "Give the trace a title.")

        val code = code(script["code"], problems)

        val given = script["frames"]
        val frames = mutableListOf<TraceFrame>()
        // If frames is missing, not an array, empty or over limits.frames, no frame is read, so
        // the frame-level checks below never run.
        if (given == null || !given.isArray || given.size() == 0) {
            problems += TraceProblem("", "Give frames: at least one, each {\"text\", \"show\": [pieces]}.")
        } else if (given.size() > limits.frames) {
            problems += TraceProblem(
                "",
                "It has ${given.size()} frames, more than ${limits.frames}: show fewer moves, or a smaller example.",
            )
        } else {
            // A frame that omits show continues the previous one.
            var shown: List<Piece>? = null
            for ((index, frame) in given.withIndex()) {
                val at = "frame ${index + 1}"
                if (!frame.isObject) {
                    problems += TraceProblem(at, "A frame is {\"text\", \"show\"?, \"line\"?}.")
                    continue
                }
                val frameText = frame.text("text")
                // Splitting on whitespace runs and dropping blanks keeps leading or trailing
                // spaces from counting, so " a  b " counts 2 words.
                val words = frameText.split(Regex("\\s+")).count { it.isNotBlank() }
                when {
                    frameText.isEmpty() -> problems += TraceProblem(at, "Say in a line what this move does.")
                    // A long text is only a warning and does not block compiling, while an empty
                    // text is a problem.
                    words > limits.words -> warnings += "$at says $words words: keep it to what the picture cannot show."
                }
                val lineNo = line(frame["line"], code, at, problems)
                val show = frame["show"]
                val pieces: List<Piece> = when {
                    // An absent or null show reuses the previous frame's pieces; the first frame
                    // has nothing to reuse.
                    show == null || show.isNull -> shown ?: run {
                        problems += TraceProblem(at, "The first frame shows nothing: give show, a list of pieces.")
                        emptyList()
                    }
                    !show.isArray -> {
                        problems += TraceProblem(at, "show is a list of pieces.")
                        emptyList()
                    }
                    else -> PieceReader(limits, problems, at).frame(show)
                }
                // Stored even when empty, so the next frame that omits show inherits exactly these
                // pieces.
                shown = pieces
                frames += TraceFrame(frameText, pieces, lineNo)
            }
        }

        // Any problem refuses the whole trace, and the collected warnings are dropped.
        if (problems.isNotEmpty()) return TraceResult.Refused(problems)
        val used = frames.flatMap { f -> f.pieces.flatMap { marksIn(it) } }.toSet()
        // The key lists only the marks that are actually used, in Marks.ALL order rather than
        // order of appearance; getValue throws if a used mark has no MEANING entry.
        val key = Marks.ALL.filter { it in used }.map { TraceKey(it, Marks.MEANING.getValue(it)) }
        return TraceResult.Compiled(
            Trace(title, frames, script.text("summary"), code, key),
            warnings,
        )
    }

    /** The code panel: an absent, one-line, or per-line array is fine. */
    private fun code(node: JsonNode?, problems: MutableList<TraceProblem>): List<String> = when {
        node == null || node.isNull -> emptyList()
        // Trimming the end first means a trailing newline adds no empty last line, so "a\nb\n"
        // gives two lines.
        node.isString -> node.asString().trimEnd().lines()
        // An empty array gives an empty panel, while a single non-string element sends the whole
        // value to the error branch.
        node.isArray && node.all { it.isString } -> node.map { it.asString() }
        else -> {
            problems += TraceProblem("", "code is the code as text, or a list of its lines.")
            emptyList()
        }
    }

    private fun line(node: JsonNode?, code: List<String>, at: String, problems: MutableList<TraceProblem>): Int? {
        if (node == null || node.isNull) return null
        if (!node.isIntegralNumber) {
            problems += TraceProblem(at, "line is a line number of the code.")
            return null
        }
        val n = node.asInt()
        when {
            code.isEmpty() -> problems += TraceProblem(at, "line $n is given, but the trace has no code.")
            n !in 1..code.size -> problems += TraceProblem(at, "line $n is not in the code, which has lines 1–${code.size}.")
        }
        return n
    }

    /**
     * Returns the piece's own marks first, then those of its nested pieces depth first; a cell has
     * no children.
     */
    private fun marksIn(piece: Piece): List<String> {
        val marks = piece.marks
        val nested =
            when (piece) {
                is CellPiece -> emptyList<String>()
                is LinePiece -> piece.items.flatMap { marksIn(it) }
                is GridPiece -> piece.rows.flatten().flatMap { marksIn(it) }
                is GroupPiece -> piece.items.flatMap { marksIn(it) }
            }
        return marks + nested
    }

    private fun refused(message: String) = TraceResult.Refused(listOf(TraceProblem("", message)))

    public companion object {
        // A single mapper shared by every compiler instance.
        internal val MAPPER: JsonMapper = JsonMapper.builder().build()
    }
}
