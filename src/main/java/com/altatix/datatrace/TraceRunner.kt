package com.altatix.datatrace

import java.io.OutputStream
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible

import org.graalvm.polyglot.Context
import org.graalvm.polyglot.Engine
import org.graalvm.polyglot.PolyglotException
import org.graalvm.polyglot.ResourceLimits
import org.graalvm.polyglot.SandboxPolicy
import org.graalvm.polyglot.Source

import tools.jackson.databind.JsonNode

/**
 * A trace program runs inside a Truffle [Context] under the constrained sandbox policy, with its
 * output and errors discarded.
 *
 * Containment is two more things at once:
 *  - a statement limit, so a loop that never ends is stopped, not waited out;
 *  - a watchdog that closes the context if the program outruns the wall clock.
 *
 * The program runs as its own Source, so a failure can be traced back to a line of it.
 */
class TraceRunner(
  private val limits: TraceLimits = TraceLimits(),
  private val statements: Long = STATEMENTS,
  private val millis: Long = MILLIS,
) {
  /** Runs one program on one input; gives back the frames, or why there are none. */
  suspend fun run(program: String, input: JsonNode): TraceRan = coroutineScope {
    val context = context()
    val late = AtomicBoolean(false)
    // A watchdog owns the context's shutdown so the run below does not have to. It starts at once,
    // so its finally runs even when it is cancelled before the pool has a thread for it.
    val guard = launch(Dispatchers.Default, start = CoroutineStart.UNDISPATCHED) {
      try {
        delay(millis)
        // Set before the close, so when the eval fails as cancelled, the catch already sees a
        // timeout.
        late.set(true)
      } finally {
        // This runs on cancellation as well as on timeout, so every run's context is closed here,
        // and the force flag also stops an eval still in progress.
        context.close(true)
      }
    }
    try {
      // A blocking eval: run it where blocking is allowed, and let the watchdog's cancellation end it.
      runInterruptible(Dispatchers.IO) { evaluate(context, program, input, late) }
    } finally {
      // Cancelling makes the watchdog's finally close the context, and coroutineScope waits for
      // that before returning.
      guard.cancel()
    }
  }

  private fun evaluate(context: Context, program: String, input: JsonNode, late: AtomicBoolean): TraceRan = try {
    // The prelude first, then the input and the frame cap as bindings, then the program as its own source.
    context.eval(PRELUDE)
    // The input goes in as a JSON string, not as a host object.
    context.getBindings(JS).putMember("__input", TraceCompiler.MAPPER.writeValueAsString(input))
    context.getBindings(JS).putMember("__maxFrames", limits.frames)
    context.eval(Source.newBuilder(JS, program, PROGRAM).buildLiteral())
    val out = context.eval(JS, "__run()").asString()
    TraceRan.Frames(TraceCompiler.MAPPER.readTree(out))
  } catch (e: PolyglotException) {
    // The innermost frame inside the program wins; a parse error may have no program frame, so its
    // own location is the fallback.
    val line = e.polyglotStackTrace.firstOrNull { it.sourceLocation?.source?.name == PROGRAM }?.sourceLocation?.startLine
      ?: e.sourceLocation?.takeIf { it.source.name == PROGRAM }?.startLine
    when {
      e.isResourceExhausted -> TraceRan.Failed(
        "It ran more than $statements statements without finishing: a loop that never ends, or an input too large.",
        line,
      )
      // A cancellation without late means the context was closed without the timeout, for instance
      // when the caller's own scope is cancelled.
      e.isCancelled && late.get() -> TraceRan.Failed("It ran longer than ${millis / 1000.0} seconds without finishing.", line)
      e.isCancelled -> TraceRan.Failed("It was stopped.", line)
      e.isSyntaxError -> TraceRan.Failed("It does not parse: ${e.message}", line)
      else -> TraceRan.Failed("It threw ${e.message}", line)
    }
  } catch (e: IllegalStateException) {
    // The context was closed before or while it was used.
    TraceRan.Failed(if (late.get()) "It ran longer than ${millis / 1000.0} seconds without finishing." else "It was stopped.")
  }

  private fun context(): Context = Context.newBuilder(JS)
    .engine(ENGINE)
    .sandbox(SandboxPolicy.CONSTRAINED)
    // Nothing a program prints goes anywhere.
    .out(OutputStream.nullOutputStream())
    .err(OutputStream.nullOutputStream())
    .resourceLimits(ResourceLimits.newBuilder().statementLimit(statements, null).build())
    .build()

  companion object {
    // 5_000 millis shows in messages as 5.0 seconds.
    const val STATEMENTS = 2_000_000L
    const val MILLIS = 5_000L

    private const val JS = "js"
    private const val PROGRAM = "program.js"

    /**
     * Built on first use, not at class load, and shared by every context.
     */
    private val ENGINE: Engine by lazy {
      Engine.newBuilder(JS)
        .sandbox(SandboxPolicy.CONSTRAINED)
        .out(OutputStream.nullOutputStream())
        .err(OutputStream.nullOutputStream())
        // No warning that the engine runs interpreted only.
        .option("engine.WarnInterpreterOnly", "false")
        .build()
    }

    /**
     * The prelude is read once and shared by every run. Built on first use, like [ENGINE].
     */
    private val PRELUDE: Source by lazy {
      val resource: URL = TraceRunner::class.java.getResource("/datatrace/runner.js")
        ?: throw IllegalStateException("datatrace/runner.js is missing.")
      Source.newBuilder(JS, resource.readBytes().toString(Charsets.UTF_8), "runner.js").buildLiteral()
    }
  }
}
