/*
 * Runs a loopback HTTP server whose /snap path serves a small picture only to a request carrying a
 * correct Digest answer. Any other request gets a 401 that offers both a Basic and a Digest
 * challenge. The test checks that OrderCamera.snapshot returns the picture bytes with the right
 * password, and that it fails with a readable message with a wrong one. A new server starts on a
 * free port before each test and stops after it.
 */
package com.velrovel.souqpulse.panel

import com.sun.net.httpserver.HttpServer
import com.velrovel.souqpulse.utils.OrderCamera
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class OrderCameraTest {

    private lateinit var server: HttpServer
    private val picture = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 1, 2, 3, 0xFF.toByte(), 0xD9.toByte())

    private fun md5(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    /** Checks an RFC 7616 Digest answer (MD5, qop=auth) for user "admin" and password "cam-pass". */
    private fun validDigest(header: String?, method: String): Boolean {
        if (header == null || !header.startsWith("Digest ")) return false
        // Splits the header into name=value pairs, where a value is either quoted (group 2) or
        // bare up to a comma or space (group 3); for example `username="admin", nc=00000001` gives
        // username → admin and nc → 00000001.
        val p = Regex("""(\w+)=(?:"([^"]*)"|([^,\s]*))""").findAll(header.removePrefix("Digest "))
            .associate { it.groupValues[1] to (it.groups[2]?.value ?: it.groupValues[3]) }
        // HA1 is MD5 of user:realm:password and HA2 is MD5 of method:uri, with the uri taken from
        // the client's own header. The expected response is MD5 of HA1:nonce:nc:cnonce:auth:HA2.
        val ha1 = md5("admin:cam:cam-pass")
        val ha2 = md5("$method:${p["uri"]}")
        return p["username"] == "admin" && p["realm"] == "cam" && p["nonce"] == "n0nce" && p["opaque"] == "op1" &&
            p["response"] == md5("$ha1:n0nce:${p["nc"]}:${p["cnonce"]}:auth:$ha2")
    }

    @BeforeEach
    fun start() {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/snap") { ex ->
            if (validDigest(ex.requestHeaders.getFirst("Authorization"), ex.requestMethod)) {
                ex.sendResponseHeaders(200, picture.size.toLong())
                ex.responseBody.use { it.write(picture) }
            } else {
                // Both challenges are sent, and a Basic answer never passes validDigest, so the
                // client has to pick the Digest one to get the picture.
                ex.responseHeaders.add("WWW-Authenticate", "Basic realm=\"cam\"")
                ex.responseHeaders.add("WWW-Authenticate", "Digest realm=\"cam\", qop=\"auth\", nonce=\"n0nce\", opaque=\"op1\", algorithm=MD5")
                // A length of -1 sends the 401 with no body.
                ex.sendResponseHeaders(401, -1)
                ex.close()
            }
        }
        server.start()
    }

    @AfterEach
    fun stop() = server.stop(0)

    /**
     * The path carries a query string, so the digest uri the client reports has to include it for
     * HA2 to match.
     */
    private fun camera(password: String) =
        OrderCamera.Camera("Counter", "127.0.0.1", server.address.port, "admin", password, "/snap?channel=1")

    @Test
    fun `a snapshot behind a Digest login comes back, and a wrong password is reported`() {
        assertContentEquals(picture, runBlocking { OrderCamera.snapshot(camera("cam-pass")) }.getOrThrow())

        val refused = runBlocking { OrderCamera.snapshot(camera("wrong")) }
        assertTrue(refused.isFailure)
        // The failure must carry this exact message, not just any error.
        assertEquals("wrong user or password", refused.exceptionOrNull()?.message)
    }
}
