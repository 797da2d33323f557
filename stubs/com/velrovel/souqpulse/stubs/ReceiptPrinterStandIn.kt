/*
 * Stand-in for a network receipt printer: the raw ESC/POS printer on TCP port 9100 that
 * PrinterLink (interface NETWORK, setting networkIpPort) and EscPosHardwarePrinter send receipts,
 * test prints and cash-drawer pulses to. No printer exists on this machine, so this program listens
 * on a loopback port and keeps every connection as one job in an output folder:
 *   job-<time>.bin  the bytes as they arrived,
 *   job-<time>.txt  a readable rendering: printed text line by line, each command in brackets
 *                   ([init], [drawer kick …], [image …], [feed …], [cut …]),
 *   job-<time>.png  the GS v 0 raster image, the form the program prints its receipts in.
 * A connection that sends nothing (the printer tab's connection check) is only logged.
 * Arguments: [port] [output folder]; defaults 9100 and <temp dir>/souqpulse-printer.
 */
package com.velrovel.souqpulse.stubs

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.SocketTimeoutException
import java.text.SimpleDateFormat
import java.util.Date
import javax.imageio.ImageIO

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: 9100
    val dir = File(args.getOrNull(1) ?: File(System.getProperty("java.io.tmpdir"), "souqpulse-printer").path)
    dir.mkdirs()
    ServerSocket(port, 50, InetAddress.getLoopbackAddress()).use { server ->
        println("Receipt printer stand-in on ${server.inetAddress.hostAddress}:${server.localPort}, jobs go to ${dir.absolutePath}")
        while (true) {
            val bytes = server.accept().use { s ->
                s.soTimeout = 10_000
                val buf = ByteArrayOutputStream()
                try {
                    s.getInputStream().copyTo(buf)
                } catch (_: SocketTimeoutException) {
                    // A sender that never closes: keep what it sent.
                }
                buf.toByteArray()
            }
            if (bytes.isEmpty()) {
                println("connection check (no data)")
                continue
            }
            val name = "job-" + SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(Date())
            val job = ReceiptPrinterJob.read(bytes)
            File(dir, "$name.bin").writeBytes(bytes)
            job.image?.let { ImageIO.write(it, "png", File(dir, "$name.png")) }
            File(dir, "$name.txt").writeText(job.text.replace("[image ", "[image $name.png: "))
            println("$name: ${bytes.size} bytes; ${job.commands.joinToString(", ")}")
        }
    }
}

/** One job's bytes read the way an ESC/POS printer reads them. */
class ReceiptPrinterJob private constructor(
    val text: String,
    val commands: List<String>,
    val image: BufferedImage?,
) {
    companion object {
        private const val ESC = 0x1B
        private const val GS = 0x1D

        // Commands taking one parameter byte that only set print modes.
        private val escOneByte = setOf('!', '-', '3', 'E', 'G', 'J', 'M', 'R', 'a', 't')
        private val gsOneByte = setOf('!', 'B', 'h', 'w', 'H', 'f')

        fun read(b: ByteArray): ReceiptPrinterJob {
            val out = StringBuilder()
            val commands = mutableListOf<String>()
            val line = ByteArrayOutputStream()
            val bands = mutableListOf<BufferedImage>()
            fun u(i: Int) = if (i < b.size) b[i].toInt() and 0xFF else 0
            fun endLine() {
                if (line.size() > 0) out.append(line.toString(Charsets.UTF_8))
                line.reset()
            }
            fun cmd(c: String) {
                endLine()
                if (out.isNotEmpty() && out.last() != '\n') out.append('\n')
                out.append('[').append(c).append("]\n")
                commands += c.substringBefore(':')
            }
            var i = 0
            while (i < b.size) {
                val c = u(i)
                when {
                    c == ESC && u(i + 1) == '@'.code -> { cmd("init"); i += 2 }
                    c == ESC && u(i + 1) == 'p'.code -> {
                        val pin = if ((u(i + 2) and 1) == 0) 2 else 5
                        cmd("drawer kick: pin $pin, on ${u(i + 3) * 2} ms, off ${u(i + 4) * 2} ms"); i += 5
                    }
                    c == ESC && u(i + 1) == 'd'.code -> { cmd("feed ${u(i + 2)} lines"); i += 3 }
                    c == GS && u(i + 1) == 'V'.code -> {
                        val m = u(i + 2)
                        cmd("cut: " + if (m == 0 || m == 48 || m == 65) "full" else "partial")
                        i += if (m >= 65) 4 else 3
                    }
                    c == GS && u(i + 1) == 'v'.code && u(i + 2) == '0'.code -> {
                        // Consecutive GS v 0 bands make one picture.
                        val picture = mutableListOf<BufferedImage>()
                        while (u(i) == GS && u(i + 1) == 'v'.code && u(i + 2) == '0'.code) {
                            val wb = u(i + 4) + u(i + 5) * 256
                            val rows = u(i + 6) + u(i + 7) * 256
                            val start = i + 8
                            val band = BufferedImage(maxOf(1, wb * 8), maxOf(1, rows), BufferedImage.TYPE_BYTE_BINARY)
                            for (y in 0 until rows) for (x in 0 until wb * 8) {
                                val dot = (u(start + y * wb + x / 8) shr (7 - x % 8)) and 1
                                band.setRGB(x, y, if (dot == 1) 0x000000 else 0xFFFFFF)
                            }
                            picture += band
                            i = start + wb * rows
                        }
                        cmd("image ${picture.maxOf { it.width }} x ${picture.sumOf { it.height }} dots")
                        bands += picture
                    }
                    c == ESC && u(i + 1).toChar() in escOneByte -> i += 3
                    c == GS && u(i + 1).toChar() in gsOneByte -> i += 3
                    c == '\n'.code -> { endLine(); out.append('\n'); i++ }
                    c == '\r'.code -> i++
                    c < 0x20 -> { line.write("<%02X>".format(c).toByteArray()); i++ }
                    else -> { line.write(c); i++ }
                }
            }
            endLine()
            return ReceiptPrinterJob(out.toString(), commands, stacked(bands))
        }

        /** All pictures of the job, top to bottom, as they come out of the printer. */
        private fun stacked(bands: List<BufferedImage>): BufferedImage? {
            if (bands.isEmpty()) return null
            val all = BufferedImage(bands.maxOf { it.width }, bands.sumOf { it.height }, BufferedImage.TYPE_BYTE_BINARY)
            val g = all.createGraphics()
            g.color = java.awt.Color.WHITE
            g.fillRect(0, 0, all.width, all.height)
            var y = 0
            for (band in bands) { g.drawImage(band, 0, y, null); y += band.height }
            g.dispose()
            return all
        }
    }
}
