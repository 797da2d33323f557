/*
 * Stand-in for an IP camera: the HTTP snapshot address that utils/OrderCamera.kt fetches with HTTP
 * Digest login (default path /ISAPI/Streaming/channels/101/picture; any path on this server gives
 * the picture). No camera exists on this machine, so this program listens on a loopback port and
 * answers every GET with a JPEG it draws at that moment: a plain grey frame with the camera's name
 * and the current time written on it.
 * Arguments: [port] [user] [password] [name]; defaults 8091, admin, cam-pass, Stand-in camera.
 */
package com.velrovel.souqpulse.stubs

import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import javax.imageio.ImageIO

/** A 640×360 JPEG with [name] and the time [at] written on it. */
fun cameraStandInPicture(name: String, at: LocalDateTime): ByteArray {
    val img = BufferedImage(640, 360, BufferedImage.TYPE_INT_RGB)
    val g = img.createGraphics()
    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
    g.color = Color(0x55, 0x5B, 0x66)
    g.fillRect(0, 0, img.width, img.height)
    g.color = Color.WHITE
    g.font = Font(Font.SANS_SERIF, Font.BOLD, 28)
    g.drawString(name, 24, 48)
    g.font = Font(Font.MONOSPACED, Font.BOLD, 40)
    g.drawString(at.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")), 24, 200)
    g.dispose()
    val out = ByteArrayOutputStream()
    ImageIO.write(img, "jpg", out)
    return out.toByteArray()
}

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: 8091
    val login = StandInDigestLogin("ip-camera", args.getOrNull(1) ?: "admin", args.getOrNull(2) ?: "cam-pass")
    val name = args.getOrNull(3) ?: "Stand-in camera"
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    server.createContext("/") { ex ->
        if (!login.check(ex)) return@createContext
        val picture = cameraStandInPicture(name, LocalDateTime.now())
        ex.responseHeaders.add("Content-Type", "image/jpeg")
        ex.sendResponseHeaders(200, picture.size.toLong())
        ex.responseBody.use { it.write(picture) }
        println("snapshot sent for ${ex.requestURI}")
    }
    server.start()
    println("IP camera stand-in on ${server.address.address.hostAddress}:${server.address.port} (snapshot at any path, Digest login)")
}
