// The prelude every trace program runs behind. It keeps the picture, gives the program `show`, and
// leaves one global, __run, which calls trace(input, show) and gives back the frames as JSON text.
// TraceRunner sets __input (the input as JSON text) and __maxFrames before __run is called.
var __run = (function () {
  // The pieces in the picture, in the order they were put in. A piece holds the program's own
  // values, so it reads them again at each step.
  var pieces = [];
  var frames = [];

  // The same id replaces a piece where it stands; a new one goes at the end.
  function put(piece, options) {
    var shown = Object.assign({}, options, piece);
    var at = pieces.findIndex(function (old) { return old.id === shown.id; });
    if (at < 0) pieces.push(shown); else pieces[at] = shown;
  }

  var show = {
    array: function (id, values, options) { put({ kind: "array", id: id, values: values }, options); },
    stack: function (id, values, options) { put({ kind: "stack", id: id, values: values }, options); },
    queue: function (id, values, options) { put({ kind: "queue", id: id, values: values }, options); },
    // There is one vars piece, so it needs no id of its own.
    vars: function (values, options) { put({ kind: "vars", id: "vars", values: values }, options); },
    grid: function (id, rows, options) { put({ kind: "grid", id: id, rows: rows }, options); },
    row: function (id, items, options) { put({ kind: "row", id: id, items: items }, options); },
    column: function (id, items, options) { put({ kind: "column", id: id, items: items }, options); },
    group: function (id, items, options) { put({ kind: "group", id: id, items: items }, options); },
    cell: function (id, value, options) { put({ kind: "cell", id: id, value: value }, options); },
    remove: function (id) {
      pieces = pieces.filter(function (piece) { return piece.id !== id; });
    },
    // The frame is written out now, so later changes to the values don't reach it.
    step: function (text, options) {
      if (frames.length >= __maxFrames) {
        throw new Error("It records more than " + __maxFrames + " frames: show fewer moves, or a smaller example.");
      }
      frames.push(JSON.stringify({ text: text, line: options && options.line, show: pieces }));
    },
  };

  return function () {
    trace(JSON.parse(__input), show);
    return "[" + frames.join(",") + "]";
  };
})();
