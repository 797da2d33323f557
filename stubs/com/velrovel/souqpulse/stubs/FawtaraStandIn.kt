/*
 * Stand-in for the Fawtara e-invoicing server that Fawtara.sendPending posts the queued invoices
 * and credit notes to (setting fawtaraApiUrl, token fawtaraToken). No such server can be reached
 * from here, so this program listens on a loopback port and, for each POST:
 *   - a missing or other bearer token: 511 (Network Authentication Required), nothing kept; the
 *     program keeps its queue and stops, as it does for every status that is neither 2xx nor 4xx;
 *   - a body that is not well-formed XML, or whose root is neither Invoice nor CreditNote:
 *     400 with the reason, which the program parks under rejected/;
 *   - otherwise the document is kept as <folder>/<n>-<ID>.xml and the answer is 200 "accepted".
 * Arguments: [port] [token] [folder]; defaults 8788, fawtara-stand-in-token and
 * <temp dir>/souqpulse-fawtara.
 */
package com.velrovel.souqpulse.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import javax.xml.parsers.DocumentBuilderFactory

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: 8788
    val token = args.getOrNull(1) ?: "fawtara-stand-in-token"
    val dir = File(args.getOrNull(2) ?: File(System.getProperty("java.io.tmpdir"), "souqpulse-fawtara").path)
    dir.mkdirs()
    val count = AtomicInteger(dir.listFiles()?.size ?: 0)
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    server.createContext("/") { ex -> fawtaraAnswer(ex, token, dir, count) }
    server.start()
    println("Fawtara stand-in on http://127.0.0.1:${server.address.port}/, token $token, documents go to ${dir.absolutePath}")
}

private fun fawtaraAnswer(ex: HttpExchange, token: String, dir: File, count: AtomicInteger) {
    ex.use {
        val body = ex.requestBody.readBytes()
        val (code, text) = when {
            ex.requestMethod != "POST" -> 405 to "POST an invoice"
            ex.requestHeaders.getFirst("Authorization") != "Bearer $token" -> 511 to "unknown token"
            else -> {
                val root = runCatching {
                    val f = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
                    f.newDocumentBuilder().apply { setErrorHandler(null) }.parse(ByteArrayInputStream(body)).documentElement
                }
                val name = root.getOrNull()?.localName
                when {
                    root.isFailure -> 400 to "rejected: not well-formed XML: ${root.exceptionOrNull()?.message}"
                    name != "Invoice" && name != "CreditNote" -> 400 to "rejected: root element $name"
                    else -> {
                        val id = root.getOrThrow().getElementsByTagNameNS("*", "ID").item(0)?.textContent.orEmpty()
                        val safe = id.replace(Regex("[^A-Za-z0-9._-]"), "_")
                        File(dir, "${count.incrementAndGet()}-$safe.xml").writeBytes(body)
                        200 to "accepted $name $id"
                    }
                }
            }
        }
        println("${ex.requestMethod} ${ex.requestURI} -> $code $text")
        val out = text.toByteArray()
        ex.sendResponseHeaders(code, out.size.toLong())
        ex.responseBody.use { it.write(out) }
    }
}
