/*
 * A loopback server at /api.php records each request's query, X-Api-Key header, X-Device-Token
 * header and body into `seen`. It answers with whatever replyCode and replyBody the test has set.
 * A shop profile and a device token are registered once for the class under a temporary user.home,
 * so requests have a token to send. The tests check how supportSend, SyncOffersRequest and post
 * build their requests and turn replies into a (success, message) pair.
 */
package com.velrovel.souqpulse.panel

import com.sun.net.httpserver.HttpServer
import com.velrovel.souqpulse.utils.AuthManager
import com.velrovel.souqpulse.utils.SyncOffersRequest
import com.velrovel.souqpulse.utils.WebSyncManager
import com.velrovel.souqpulse.utils.supportSend
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import kotlin.test.Test
import kotlin.test.assertEquals

class WebSyncManagerTest {

    private class Seen(val query: String?, val apiKey: String?, val token: String?, val body: String)

    private lateinit var server: HttpServer
    /**
     * The handler adds to this list on a server thread while the test reads it, so additions are
     * made under its lock.
     */
    private val seen = mutableListOf<Seen>()
    /**
     * Read by the handler on every request, so a test sets the code and body before making its
     * call.
     */
    private var replyCode = 200
    private var replyBody = ""

    companion object {
        private const val TOKEN = "device-token-0123456789"

        @JvmStatic
        @BeforeAll
        fun pairedShop() {
            // The profile and the device token live under a throwaway home.
            System.setProperty("user.home", Files.createTempDirectory("panel-home").toString())
            // The system property is changed before AuthManager is first used here and is not set
            // back afterwards.
            AuthManager.registerProfile("Test Shop", "", "owner@shop.test", "", "", "secret123", "1234", true)
            // This token is what the requests are expected to carry in X-Device-Token.
            AuthManager.saveDeviceToken(TOKEN)
        }
    }

    @BeforeEach
    fun start() {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/api.php") { ex ->
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            synchronized(seen) {
                seen.add(Seen(ex.requestURI.query, ex.requestHeaders.getFirst("X-Api-Key"),
                    ex.requestHeaders.getFirst("X-Device-Token"), body))
            }
            val bytes = replyBody.toByteArray(Charsets.UTF_8)
            ex.sendResponseHeaders(replyCode, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    @AfterEach
    fun stop() = server.stop(0)

    /**
     * The query is appended after /api.php as given, so "?v=2" makes the URL already carry a
     * query.
     */
    private fun url(query: String = "") = "http://127.0.0.1:${server.address.port}/api.php$query"

    @Test
    fun `a support message goes to its action with both headers and the store envelope`() {
        replyBody = """{"status":"success","message":"Sent to support"}"""
        // The URL already holds "v=2" and the key has spaces around it. The request is expected to
        // arrive with query "v=2&action=support_send", with the action joined after the existing
        // query by "&", and with the key trimmed to "key-1".
        val r = runBlocking { WebSyncManager.supportSend("owner_shop_test", "en", "Printer?", "+968 9000", url("?v=2"), " key-1 ") }

        assertEquals(Pair(true, "Sent to support"), r)
        val s = seen.single()
        assertEquals("v=2&action=support_send", s.query)
        assertEquals("key-1", s.apiKey)
        assertEquals(TOKEN, s.token)
        val body = JSONObject(s.body)
        assertEquals("owner_shop_test", body.getString("store_uid"))
        // This literal has to match whatever version string supportSend writes into the body.
        assertEquals("1.9.91", body.getString("app_version"))
        assertEquals("+968 9000", body.getString("contact"))
    }

    @Test
    fun `a status error reply is a failure carrying the server message`() {
        replyBody = """{"status":"error","message":"Offers are not in this package"}"""
        // The request object is built first and then invoked, with an offers body for an empty
        // list.
        val r = runBlocking { SyncOffersRequest(url(), "k", WebSyncManager.offersJson("owner_shop_test", emptyList()))() }

        // The reply comes back with HTTP 200, yet a "status":"error" body still makes the call a
        // failure carrying the server's message.
        assertEquals(Pair(false, "Offers are not in this package"), r)
        assertEquals("action=sync_offers", seen.single().query)
    }

    @Test
    fun `a non-2xx reply is a failure with its message or its code`() {
        replyCode = 403
        replyBody = """{"status":"error","message":"wrong shop"}"""
        // A 403 whose body is JSON reports that body's message.
        assertEquals(Pair(false, "wrong shop"), WebSyncManager.post(url(), "k", "sync_dues", "{}"))

        replyCode = 502
        replyBody = "<html>Bad gateway</html>"
        // A body that is not JSON leaves only the status code, so the message becomes "HTTP 502".
        assertEquals(Pair(false, "HTTP 502"), WebSyncManager.post(url(), "k", "sync_dues", "{}"))
    }
}
