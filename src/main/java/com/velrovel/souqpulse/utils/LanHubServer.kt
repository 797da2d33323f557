/*
 * Runs an HTTP endpoint at /hub that checks each request's shared key, parses the JSON body and
 * passes the store uid, device token, operation and body to the store. The reply carries whatever
 * status and JSON the store returns. The server starts listening in the constructor, so it is live
 * as soon as the object exists, and close stops it at once. Handlers run on a pool of four
 * threads, so calls into the store can overlap.
 */
package com.velrovel.souqpulse.utils

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * The hub machine's LAN server for one keyed shop. Requests to `/hub` must
 * carry the shop network key in `X-Api-Key`; their JSON body is handed to
 * [LanHubStore].
 *
 * The HTTP server is the JVM's built-in `com.sun.net.httpserver`.
 */
class LanHubServer(
    private val store: LanHubStore,
    private val shopUid: String,
    private val key: String,
    port: Int,
) : AutoCloseable {
    /**
     * A backlog of 0 uses the system default; a port of 0 binds any free port.
     */
    private val http: HttpServer = HttpServer.create(InetSocketAddress(port), 0)

    /**
     * This is read from the bound address, so it gives the real port even when 0 was requested.
     */
    val port: Int get() = http.address.port

    init {
        // Daemon threads keep a running server from holding the JVM open.
        http.executor = Executors.newFixedThreadPool(4) { r ->
            Thread(r, "gpos-hub").apply { isDaemon = true }
        }
        // Any exception becomes a JSON 500 reply so the request is still answered.
        http.createContext("/hub") { ex ->
            try {
                serve(ex)
            } catch (t: Throwable) {
                // This sits in its own try because headers may already have been sent, in which
                // case this reply throws and is dropped.
                try {
                    reply(
                        ex, 500,
                        JSONObject().put("status", "error").put("message", t.message ?: "error"),
                    )
                } catch (_: Throwable) {}
            }
        }
        http.start()
    }

    private fun reply(ex: HttpExchange, code: Int, body: JSONObject) {
        val data = body.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        // The declared length is the UTF-8 byte count, which differs from the string length for
        // non-ASCII text.
        ex.sendResponseHeaders(code, data.size.toLong())
        ex.responseBody.use { it.write(data) }
    }

    private fun serve(ex: HttpExchange) {
        val provided = ex.requestHeaders.getFirst("X-Api-Key") ?: ""
        // Timing-safe key compare; a blank key rejects every request.
        if (key.isBlank() ||
            !MessageDigest.isEqual(
                provided.toByteArray(Charsets.UTF_8), key.toByteArray(Charsets.UTF_8)
            )
        ) {
            reply(
                ex, 401,
                JSONObject().put("status", "error").put("error", "bad_key")
                    .put("message", "Wrong shop network key."),
            )
            return
        }
        val body = ex.requestBody.use { String(it.readBytes(), Charsets.UTF_8) }
        // A missing or malformed body becomes an empty object, so store_uid and op reach the store
        // as empty strings.
        val json = try {
            JSONObject(body)
        } catch (_: Exception) {
            JSONObject()
        }
        val (code, result) = store.handle(
            json.optString("store_uid"),
            ex.requestHeaders.getFirst("X-Device-Token") ?: "",
            json.optString("op"),
            json,
        )
        reply(ex, code, result)
    }

    override fun close() {
        try {
            http.stop(0)
        } catch (_: Throwable) {}
        (http.executor as? ExecutorService)?.shutdown()
    }
}
