package com.velrovel.souqpulse.attendance

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.velrovel.souqpulse.presentation.viewmodel.PosSettings
import com.velrovel.souqpulse.utils.OrderCamera
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.MessageDigest
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals

class OrderPhotoQueueTest {

    private lateinit var camera: HttpServer
    private lateinit var panel: HttpServer
    private val picture = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 7, 8, 9, 0xFF.toByte(), 0xD9.toByte())
    @Volatile private var panelAccepts = false
    private val received = mutableListOf<JSONObject>()

    private fun md5(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun loggedIn(ex: HttpExchange): Boolean {
        val header = ex.requestHeaders.getFirst("Authorization") ?: return false
        val p = Regex("""(\w+)=(?:"([^"]*)"|([^,\s]*))""").findAll(header.removePrefix("Digest "))
            .associate { it.groupValues[1] to (it.groups[2]?.value ?: it.groupValues[3]) }
        val ha1 = md5("admin:cam:cam-pass")
        val ha2 = md5("GET:${p["uri"]}")
        return p["response"] == md5("$ha1:nz:${p["nc"]}:${p["cnonce"]}:auth:$ha2")
    }

    private fun queue() = File(System.getProperty("user.home"), ".souqpulse/order_photos")

    @BeforeEach
    fun start() {
        if (System.getProperty("signin.home") == null) {
            val home = Files.createTempDirectory("orderphoto-home").toString()
            System.setProperty("signin.home", home)
            System.setProperty("user.home", home)
        }
        queue().deleteRecursively()
        camera = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        camera.createContext("/snap") { ex ->
            if (loggedIn(ex)) {
                ex.sendResponseHeaders(200, picture.size.toLong())
                ex.responseBody.use { it.write(picture) }
            } else {
                ex.responseHeaders.add("WWW-Authenticate", "Digest realm=\"cam\", qop=\"auth\", nonce=\"nz\", algorithm=MD5")
                ex.sendResponseHeaders(401, -1)
                ex.close()
            }
        }
        camera.start()
        panel = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        panel.createContext("/api") { ex ->
            val body = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8))
            val reply = if (panelAccepts && ex.requestURI.query == "action=order_photo") {
                synchronized(received) { received += body }
                200 to """{"status":"success"}"""
            } else 503 to """{"status":"error","message":"busy"}"""
            val b = reply.second.toByteArray()
            ex.sendResponseHeaders(reply.first, b.size.toLong())
            ex.responseBody.use { it.write(b) }
        }
        panel.start()
    }

    @AfterEach
    fun stop() {
        camera.stop(0)
        panel.stop(0)
        queue().deleteRecursively()
    }

    @Test
    fun `order photos wait in the queue while the panel refuses and go oldest first once it takes them`() = runBlocking {
        val s = PosSettings().copy(orderPhotoOn = true, orderPhotoEmails = "owner@test.example", orderPhotoCameras = JSONArray().put(
            JSONObject().put("name", "Counter").put("ip", "127.0.0.1").put("port", camera.address.port)
                .put("user", "admin").put("password", "cam-pass").put("path", "/snap")).toString())
        val panelUrl = "http://127.0.0.1:${panel.address.port}/api"

        assertEquals(1, OrderCamera.capture(s, "1001"))
        assertEquals(0, OrderCamera.flush(s, "store_1", panelUrl, "key"))
        assertEquals(1, queue().listFiles()!!.size)

        Thread.sleep(5)
        assertEquals(1, OrderCamera.capture(s, "1002"))
        panelAccepts = true
        assertEquals(2, OrderCamera.flush(s, "store_1", panelUrl, "key"))
        assertEquals(listOf("1001", "1002"), received.map { it.getString("order") })
        val photo = received[0].getJSONArray("photos").getJSONObject(0)
        assertEquals("Counter", photo.getString("camera"))
        assertContentEquals(picture, Base64.getDecoder().decode(photo.getString("image")))
        assertEquals("owner@test.example", received[0].getString("emails"))
        assertEquals(0, queue().listFiles()!!.size)
    }
}
