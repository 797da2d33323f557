/*
 * Checks that the ESC/POS job prints the receipt as a raster image. The job is a seven-byte
 * header, a run of GS v 0 bands and a six-byte footer. Every dot in the bands is decoded and
 * compared with ReceiptRenderer's print image after a brightness threshold. A second job without
 * drawer or cut is checked to differ only by those two commands.
 */
package com.velrovel.souqpulse.utils

import com.velrovel.souqpulse.domain.model.CartItem
import com.velrovel.souqpulse.domain.model.Product
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class EscPosReceiptFormatterTest {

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

    /**
     * Hex values above 0x7F, such as 0xFA, become negative bytes through toByte. This lets them
     * compare equal to the Byte elements of the job.
     */
    private fun bytes(vararg b: Int) = b.map { it.toByte() }

    @Test
    fun saleIsPrintedAsTheRenderedReceipt() {
        val job = EscPosReceiptFormatter.generateEscPosCommandBytes(sale, openCashDrawer = true).toList()
        // Init, then the drawer pulse before the paper.
        assertEquals(bytes(0x1B, 0x40, 0x1B, 0x70, 0x00, 0x19, 0xFA), job.take(7))
        // Feed and partial cut close the job.
        assertEquals(bytes(0x1B, 0x64, 0x04, 0x1D, 0x56, 0x01), job.takeLast(6))

        // The GS v 0 bands between them rebuild, dot for dot, the receipt ReceiptRenderer draws
        // for print: shop name, both lines, the total and the invoice barcode.
        val img = ReceiptRenderer.renderThermal(sale, forPrint = true)
        var p = 7
        var top = 0
        while (p < job.size - 6) {
            assertEquals(bytes(0x1D, 0x76, 0x30, 0x00), job.subList(p, p + 4))
            // Band width in bytes is little-endian, low byte first. 576 dots across give 72 bytes,
            // stored as 0x48, 0x00.
            val wb = (job[p + 4].toInt() and 0xFF) + (job[p + 5].toInt() and 0xFF) * 256
            val rows = (job[p + 6].toInt() and 0xFF) + (job[p + 7].toInt() and 0xFF) * 256
            assertEquals(576 / 8, wb)
            p += 8
            for (y in 0 until rows) for (x in 0 until img.width) {
                // Dots are packed eight to a byte with the leftmost dot in the top bit. Dot x = 9
                // is byte 1 of its row, shifted right by 6.
                val dot = (job[p + y * wb + x / 8].toInt() shr (7 - x % 8)) and 1
                val rgb = img.getRGB(x, top + y)
                // Brightness uses the 299/587/114 weights per thousand, and anything under 128
                // counts as dark. Pure red gives 255 × 299 / 1000 = 76, so it must print as a dot.
                val dark = ((rgb shr 16 and 0xFF) * 299 + (rgb shr 8 and 0xFF) * 587 + (rgb and 0xFF) * 114) / 1000 < 128
                assertEquals(if (dark) 1 else 0, dot, "dot $x,${top + y}")
            }
            p += wb * rows
            top += rows
        }
        // The bands must end exactly where the six-byte footer starts and must cover every row of
        // the rendered image.
        assertEquals(job.size - 6, p)
        assertEquals(img.height, top)
        assertTrue(top > 256, "a receipt spans several bands")

        // A copy printed without drawer or cut has neither command.
        val copy = EscPosReceiptFormatter.generateEscPosCommandBytes(sale, openCashDrawer = false, autoCut = false).toList()
        assertEquals(bytes(0x1B, 0x40, 0x1D, 0x76, 0x30, 0x00), copy.take(6))
        assertEquals(bytes(0x1B, 0x64, 0x04), copy.takeLast(3))
        // The copy lacks the five-byte drawer pulse (1B 70 00 19 FA) and the three-byte cut (1D 56
        // 01). All else is equal, so it is eight bytes shorter.
        assertEquals(job.size - 5 - 3, copy.size)
    }
}
