package com.altatix.datatrace

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import tools.jackson.databind.node.NullNode
import tools.jackson.module.kotlin.jacksonMapperBuilder

/** The service's start: serves trace runs on the port in PORT, 8080 when unset. */
fun main() {
    serve(System.getenv("PORT")?.toInt() ?: 8080)
}

/**
 * `POST /trace/run` takes a [TraceRunRequest] and answers a [TraceRun], so the page can run a trace
 * again with the reader's inputs. Port 0 takes a free one.
 */
fun serve(port: Int): HttpServer {
    // The Kotlin module lets Jackson build the request through its constructor.
    val mapper = jacksonMapperBuilder().build()
    val maker = TraceMaker()
    val server = HttpServer.create(InetSocketAddress(port), 0)
    server.createContext("/trace/run") { exchange ->
        exchange.use {
            if (it.requestMethod != "POST") return@use it.sendResponseHeaders(405, -1)
            val request = mapper.readValue(it.requestBody, TraceRunRequest::class.java)
            // A missing script goes in as JSON null, which the compiler refuses.
            val result = runBlocking { maker.make(request.script ?: NullNode.instance, request.input) }
            val body = mapper.writeValueAsBytes(TraceRun.of(result))
            it.responseHeaders.add("Content-Type", "application/json")
            it.sendResponseHeaders(200, body.size.toLong())
            it.responseBody.write(body)
        }
    }
    server.start()
    return server
}
