/*
 * Writes the sample sale to a PDF with ReceiptPdf.create and reads it back with PDFBox. The test
 * checks the returned file, a single page, the width of an 80 mm roll and the sale's text. It also
 * checks that an A4 layout yields no file.
 */
package com.velrovel.souqpulse.utils

import com.velrovel.souqpulse.domain.model.CartItem
import com.velrovel.souqpulse.domain.model.Product
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper

class ReceiptPdfTest {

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

    @Test
    fun receiptPdfHoldsTheSaleLines() {
        val dir = Files.createTempDirectory("receipt").toFile()
        val out = ReceiptPdf.create(sale, File(dir, "r.pdf"))
        assertEquals(File(dir, "r.pdf"), out)
        // The !! makes a null return fail here, before any page is read.
        Loader.loadPDF(out!!).use { doc ->
            assertEquals(1, doc.numberOfPages)
            // An 80 mm roll is 226.8 pt wide.
            assertEquals(226.8f, doc.getPage(0).mediaBox.width, 0.1f)
            val text = PDFTextStripper().getText(doc)
            // Amounts show three decimals, for example 2 × 0.500 = 1.000. Transaction 42 appears
            // zero-padded to seven digits.
            for (want in listOf("Souq Test", "0000042", "Tea 2 × 0.500 1.000", "Rice 1 × 1.250 1.250", "TOTAL 2.250 OMR", "Cash")) {
                assertTrue(want in text, "'$want' missing from:\n$text")
            }
        }

        // A4 and A5 layouts are left to the A4 invoice.
        val a4 = sale.copy(layout = ReceiptLayout(paper = ReceiptPaper.A4))
        // For the A4 layout, create returns null rather than a file.
        assertNull(ReceiptPdf.create(a4, File(dir, "a4.pdf")))
        dir.deleteRecursively()
    }
}
