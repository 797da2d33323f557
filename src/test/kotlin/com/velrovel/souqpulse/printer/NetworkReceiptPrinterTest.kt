/*
 * Stands up a listener on a loopback port to act as a network receipt printer. It checks the exact
 * bytes EscPosHardwarePrinter sends for a receipt, a test print and a drawer opening, and the
 * error returned when nothing is listening. Each test instance opens its own socket and starts one
 * background accept that reads until the sender closes. As a result, received() returns only once
 * a whole job has arrived.
 */
package com.velrovel.souqpulse.printer

import com.velrovel.souqpulse.domain.model.CartItem
import com.velrovel.souqpulse.domain.model.Product
import com.velrovel.souqpulse.presentation.viewmodel.PosSettings
import com.velrovel.souqpulse.utils.EscPosHardwarePrinter
import com.velrovel.souqpulse.utils.ReceiptData
import com.velrovel.souqpulse.utils.ReceiptRenderer
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class NetworkReceiptPrinterTest {

    // A network receipt printer on a loopback port: it takes one job and hands back its bytes.
    private val printer = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
    /**
     * Starts as soon as the instance is built, accepts one connection and reads it to the end, so
     * each test sees exactly one job.
     */
    private val job = CompletableFuture.supplyAsync { printer.accept().use { it.getInputStream().readBytes() } }
    /**
     * Points the NETWORK interface at the listener's own port.
     */
    private val settings = PosSettings(
        printerInterface = "NETWORK",
        networkIpPort = "127.0.0.1:${printer.localPort}",
        storeNameEn = "Souq Test",
    )

    private val sale = ReceiptData(
        storeName = "Souq Test",
        dateTime = "2026-05-01 10:15:00",
        items = listOf(
            CartItem(id = 1, product = Product(id = 1, barcode = "6291041500213", name = "Tea", price = 0.5), quantity = 2),
            CartItem(id = 2, product = Product(id = 2, barcode = "6291041500220", name = "Rice", price = 1.25), quantity = 1),
        ),
        subtotal = 2.25, vatAmount = 0.0, totalAmount = 2.25, paymentMethod = "CASH",
        enableVat = false, transactionId = 42,
    )

    @AfterTest
    fun close() = printer.close()

    /**
     * A 20 s limit makes a sender that never connects fail the test instead of hanging it.
     */
    private fun received(): List<Byte> = job.get(20, TimeUnit.SECONDS).toList()
    private fun bytes(vararg b: Int) = b.map { it.toByte() }

    @Test
    fun cashSaleReachesTheNetworkPrinterWithDrawerKickAndCut() {
        val (ok, msg) = EscPosHardwarePrinter.printReceipt(sale, settings, openCashDrawer = true)
        assertTrue(ok, msg)
        assertEquals("127.0.0.1:${printer.localPort}", msg)

        val b = received()
        // Bytes three to seven are the same five that openCashDrawer sends on their own in the
        // drawer test. So with openCashDrawer = true, that sequence follows the first two bytes.
        assertEquals(bytes(0x1B, 0x40, 0x1B, 0x70, 0x00, 0x19, 0xFA), b.take(7))
        assertEquals(bytes(0x1D, 0x56, 0x01), b.takeLast(3))

        // The paper carries the receipt as a raster picture: dot for dot the one ReceiptRenderer
        // draws for print, with the shop name, both lines and the total.
        val img = ReceiptRenderer.renderThermal(sale, forPrint = true)
        var p = 7
        var top = 0
        // Walks consecutive picture blocks, each opened by 0x1D 0x76, until the next byte does not
        // start one.
        while (b[p] == 0x1D.toByte() && b[p + 1] == 0x76.toByte()) {
            // Width in bytes per row and the row count are two-byte little-endian values: for
            // example 0x48, 0x00 gives 72 + 0 × 256 = 72 bytes per row.
            val wb = (b[p + 4].toInt() and 0xFF) + (b[p + 5].toInt() and 0xFF) * 256
            val rows = (b[p + 6].toInt() and 0xFF) + (b[p + 7].toInt() and 0xFF) * 256
            p += 8
            for (y in 0 until rows) for (x in 0 until img.width) {
                val rgb = img.getRGB(x, top + y)
                // A pixel is a dot when its weighted brightness is below 128; pure red gives 255 ×
                // 299 / 1000 = 76, so it prints dark.
                val dark = ((rgb shr 16 and 0xFF) * 299 + (rgb shr 8 and 0xFF) * 587 + (rgb and 0xFF) * 114) / 1000 < 128
                // Dot x sits in byte x / 8 of its row at bit 7 − x % 8, so the leftmost dot is the
                // high bit; for x = 10 that is byte 1, bit 5.
                assertEquals(if (dark) 1 else 0, (b[p + y * wb + x / 8].toInt() shr (7 - x % 8)) and 1, "dot $x,${top + y}")
            }
            p += wb * rows
            top += rows
        }
        // The rows of all blocks together must equal the image height, so no band of the picture
        // is missing or repeated.
        assertEquals(img.height, top)
        // After the picture only these six bytes remain, ending with the same three that close
        // every job here.
        assertEquals(bytes(0x1B, 0x64, 0x04, 0x1D, 0x56, 0x01), b.subList(p, b.size))
    }

    @Test
    fun testPrintFromThePrinterTabLeavesTheDrawerShut() {
        val (ok, msg) = EscPosHardwarePrinter.sendTestPrint(settings)
        assertTrue(ok, msg)
        val b = received()
        // The test print opens with a picture block right after the first two bytes, with no
        // drawer bytes in between.
        assertEquals(bytes(0x1B, 0x40, 0x1D, 0x76, 0x30), b.take(5))
        assertEquals(bytes(0x1D, 0x56, 0x01), b.takeLast(3))
    }

    @Test
    fun drawerOpensByTheKickCommandOverTheSameLink() {
        val (ok, msg) = EscPosHardwarePrinter.openCashDrawer(settings)
        assertTrue(ok, msg)
        assertEquals(bytes(0x1B, 0x70, 0x00, 0x19, 0xFA), received())
    }

    @Test
    fun stoppedPrinterGivesTheLinkErrorNamingTheAddress() {
        // Closing the listener first means the connection attempt itself fails.
        printer.close()
        val (ok, msg) = EscPosHardwarePrinter.printReceipt(sale, settings, openCashDrawer = true)
        assertFalse(ok)
        // The error message starts with the printer's address and a dash, followed by the reason.
        assertTrue(msg.startsWith("127.0.0.1:${printer.localPort} — "), msg)
    }
}
