/*
 * Starts the real HTTP server on a free port and posts JSON to /trace/run. Checks that a run with
 * given input comes back as a trace, and that a request without a script comes back as a single
 * problem.
 */
package com.altatix.datatrace

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class TraceServerTest {
    @Test
    fun `a trace run is served as JSON`() {
        // Port 0 takes a free port, and the test reads it back from the server's address.
        val server = serve(0)
        try {
            fun post(body: String) = TraceCompiler.MAPPER.readTree(
                HttpClient.newHttpClient().send(
                    HttpRequest.newBuilder(URI("http://127.0.0.1:${server.address.port}/trace/run"))
                        .POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                    HttpResponse.BodyHandlers.ofString(),
                ).body(),
            )
            val run = post(
                """{"script": {"title": "Count", "inputs": [{"name": "n", "kind": "number", "default": 1}],
                    "program": "function trace(input, show) { for (var i = 1; i <= input.n; i++) { show.cell('i', i); show.step('count ' + i); } }"},
                    "input": {"n": 2}}""",
            )
            // n is 2 rather than its default of 1, so two frames are recorded.
            assertEquals(listOf("count 1", "count 2"), run["trace"]["frames"].map { it["text"].asString() })
            assertEquals("2", run["trace"]["frames"][1]["pieces"][0]["value"].asString())
            assertEquals(0, run["problems"].size())
            assertEquals(
                """["A trace is a JSON object: {\"title\", \"code\"?, \"frames\"}."]""",
                post("""{"input": {"n": 2}}""")["problems"].toString(),
            )
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0)
        }
    }
}
