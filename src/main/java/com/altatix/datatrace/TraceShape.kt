package com.altatix.datatrace

/**
 * The shape a trace is drawn in - the vocabulary the model is told to speak.
 */
object TraceShape {
  /**
   * The steps are drawn, not described - a picture of the data at each move and one line on what
   * the move does.
   */
  val PROMPT: String = """
    A trace steps through data the way a teacher does at a whiteboard: each frame is a picture of the data and one line on what this move does.
    Shape: {"title", "summary"?, "code"?: the algorithm as short pseudo-code (a string), "frames": [{"text", "line"?: the code line it is at, "show"?: [pieces]}]}
    A frame without show keeps the picture of the frame before it.
    Pieces (every piece may have "id" and "label"; give the main ones an id, and keep it the same in every frame, so the page animates them):
    - {"kind":"array","id":"nums","values":[2,5,8],"pointers":{"lo":0,"mid":1},"marks":{"1":"active","0-2":"range"}}: a row with its indices; pointers are names over an index (null when it points nowhere); marks take an index, a range "2-5" or "*"
    - {"kind":"stack","values":[...]}: bottom first, drawn top first with pointer top; {"kind":"queue","values":[...]}: with front and back
    - {"kind":"vars","values":{"lo":0,"hi":6},"marks":{"mid":"active"}}: named values
    - {"kind":"grid","rows":[[0,1],[1,1]],"columns"?:[..],"rowLabels"?:[..],"marks":{"1,0":"active"}}: a table
    - {"kind":"row"|"column","items":[...]}: anything side by side or stacked; items may be values or pieces, so pieces nest (a row of rows is a hash map's buckets)
    - {"kind":"group","label":"Visited","items":[...]}: a boundary around what belongs together
    - {"kind":"cell","value":14,"marks":["found"]}: one value
    - "ids":"value" on an array, stack or queue names its cells by their values, so a swap or a sort moves them instead of rewriting them
    - Any piece takes "mark": a mark for the whole piece
    - A pointer at -1 or one past the end points nowhere (lo passing hi), and is not drawn
    Kinds: ${PieceReader.KINDS.joinToString()}.

    For an algorithm, write a program instead of frames: every frame is then computed, never guessed, and the reader can change the inputs and run it again.
    Shape: {"title", "code"?, "inputs": [{"name":"target","kind":"number","default":14}, {"name":"nums","kind":"list","default":[2,5,8,11,14,17,20]}], "program": "function trace(input, show) { … }"}
    Input kinds: ${TraceInput.KINDS.joinToString()} (a choice gives "options"); "label" says it in words.
    In the program: show.array(id, values, {pointers, marks, label, ids}), show.stack(id, values, options), show.queue(id, values, options), show.vars(values, {marks}), show.grid(id, rows, options), show.row(id, items, options), show.column(id, items, options), show.group(id, items, options), show.cell(id, value, options) put a piece in the picture, and the same id replaces it; show.remove(id) takes one off; show.step(text, {line}) records a frame of the picture as it is now, once per move. A piece reads its values at each step, so show an array once and change it in place.
    Plain JavaScript only: no imports, no console, no timers, nothing outside the program. It must finish on every input the reader may give: a loop that never ends is stopped and the trace refused.
    Marks: ${Marks.MEANING.entries.joinToString { "${it.key} (${it.value})" }}.
    Telling it: a small example where the idea shows in a few moves and the answer is not the first thing tried; one move per frame; mark what is looked at, what is still in play and what is ruled out; end on the answer (found) or on why there is none. Values are the example's own, never made up results.
  """.trimIndent()
}
