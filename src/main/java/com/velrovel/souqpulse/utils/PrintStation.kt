/*
 * Runs an HTTP endpoint whose handler threads check the key, parse the JSON, drop repeated ids and
 * enqueue jobs, while one worker thread drains the queue through run with retries. A StateFlow
 * reports the queued count (waiting plus in flight), the printed total and the last error. The
 * constructor starts both the server and the worker, and close stops the server and interrupts the
 * worker.
 */
package com.velrovel.souqpulse.utils

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

/**
 * Local print station: listens on [port] and accepts print jobs over HTTP.
 *  - `X-Api-Key` header must match [key]; a blank [key] rejects every request.
 *  - De-duplicates by job `id`; jobs print in order on a single worker thread, retrying on failure
 *    up to [maxTries] times; POST answers immediately ("queued"), never blocks on the printer.
 */
class PrintStation(
    private val key: String,
    port: Int,
    private val retryMs: Long = 4000,
    private val maxTries: Int = 15,
    private val run: (PrintJob) -> Pair<Boolean, String>,   // returns (ok, error)
) : AutoCloseable {

    /**
     * Port 0 binds an ephemeral port, which the port getter reports; a backlog of 0 uses the
     * system default.
     */
    private val http = HttpServer.create(InetSocketAddress(port), 0)
    private val queue = LinkedBlockingQueue<PrintJob>()
    /**
     * Insertion order makes first() the oldest id, so the cap evicts oldest ids first.
     */
    private val seen = LinkedHashSet<String>()
    @Volatile private var busy = false
    @Volatile private var closed = false

    private val _status = MutableStateFlow(StationStatus())
    val status: StateFlow<StationStatus> = _status.asStateFlow()
    val port: Int get() = http.address.port

    private fun publish() {
        // Two jobs waiting plus one printing publishes queued = 3.
        _status.update { it.copy(waiting = queue.size + if (busy) 1 else 0) }
    }

    private fun reply(ex: HttpExchange, code: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun serve(ex: HttpExchange) {
        // A missing header becomes an empty string, which never matches a non-blank key.
        val sent = ex.requestHeaders.getFirst("X-Api-Key") ?: ""
        // MessageDigest.isEqual compares the byte arrays in time that does not depend on where
        // they first differ.
        if (key.isBlank() ||
            !MessageDigest.isEqual(sent.toByteArray(Charsets.UTF_8), key.toByteArray(Charsets.UTF_8))
        ) return reply(ex, 401, JSONObject().put("status", "error").put("error", "bad_key"))

        // Malformed JSON throws here and the context handler answers 500.
        val body = JSONObject(ex.requestBody.use { it.readBytes() }.toString(Charsets.UTF_8))
        // Generated ids are new every time, so jobs without an id are always queued.
        val id = body.optString("id").ifBlank { UUID.randomUUID().toString() }   // id missing → generate
        val type = body.optString("type")
        if (type !in setOf("raw", "pages", "labels"))
            return reply(ex, 400, JSONObject().put("status", "error").put("message", "unknown type"))

        // Four handler threads can reach this at once; after the 1001st id the oldest is dropped,
        // so a very old id can be accepted again.
        val fresh = synchronized(seen) {
            seen.add(id).also { if (seen.size > 1000) seen.remove(seen.first()) }
        }
        if (fresh) {
            queue.add(PrintJob(id, type, body))
            publish()
        }
        // A duplicate still gets 200, with duplicate true and nothing enqueued.
        reply(ex, 200, JSONObject().put("status", "queued").put("position", queue.size + if (busy) 1 else 0)
            .put("duplicate", !fresh))
    }

    private val worker = Thread({
        while (!closed) {
            // close interrupts the worker, which ends the thread while it waits for a job.
            val job = try { queue.take() } catch (_: InterruptedException) { return@Thread }
            busy = true
            publish()
            var tries = 0
            // With the defaults a failing job gets 15 attempts and 14 sleeps of 4 s, about 56 s,
            // before it is dropped without requeueing.
            while (!closed) {
                val (ok, err) = runCatching { run(job) }
                    .getOrElse { Pair(false, it.message ?: "$it") }
                if (ok) {
                    // A success clears the error; a failure leaves its message until the next
                    // success.
                    _status.update { it.copy(printed = it.printed + 1, lastError = null) }
                    break
                }
                tries += 1
                _status.update { it.copy(lastError = err) }
                if (tries >= maxTries) break
                // An interrupt during the back-off abandons the current job.
                try { Thread.sleep(retryMs) } catch (_: InterruptedException) { break }
            }
            busy = false
            publish()
        }
    }, "gpos-print-station").apply { isDaemon = true }

    init {
        http.executor = Executors.newFixedThreadPool(4) { r ->
            Thread(r, "gpos-print-http").apply { isDaemon = true }
        }
        http.createContext("/print") { ex ->
            try { serve(ex) }
            catch (t: Throwable) {
                // Wrapped because the failure may come after headers were already sent, when a
                // second reply would throw.
                runCatching {
                    reply(ex, 500, JSONObject().put("status", "error")
                        .put("message", t.message ?: "error"))
                }
            }
        }
        http.start()
        worker.start()
    }

    override fun close() {
        closed = true
        runCatching { http.stop(0) }
        (http.executor as? ExecutorService)?.shutdown()
        // The interrupt wakes the worker from take or sleep, and the closed flag keeps both loops
        // from continuing.
        worker.interrupt()
    }
}
