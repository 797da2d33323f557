/*
 * Checks two things about the Fawtara e-invoice code. First, the XML built for a sale must carry
 * the same totals that CartTotals computed for that sale. Second, sending the queued invoices must
 * react to the status code that comes back. Both tests point user.home at a temporary folder in
 * setUp and restore it in tearDown, so the queue and sent files are written under that folder.
 */
package com.velrovel.souqpulse.backup

import com.velrovel.souqpulse.domain.model.CartItem
import com.velrovel.souqpulse.domain.model.Product
import com.velrovel.souqpulse.presentation.viewmodel.BillDiscount
import com.velrovel.souqpulse.presentation.viewmodel.CartTotals
import com.velrovel.souqpulse.presentation.viewmodel.PosSettings
import com.velrovel.souqpulse.presentation.viewmodel.fawtaraDoc
import com.velrovel.souqpulse.utils.Fawtara
import java.io.File
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.test.assertEquals
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class FawtaraTest {

    /**
     * JUnit gives each test a fresh folder, and setUp makes it the home folder.
     */
    @TempDir
    lateinit var home: File

    /**
     * Saved so that tearDown can put back the JVM-wide property for the test classes that run
     * later.
     */
    private lateinit var oldHome: String

    private val settings = PosSettings(enableVat = true, vatRatePercent = 5.0, currencySymbol = "OMR", storeNameEn = "Souq")

    @BeforeEach
    fun setUp() {
        oldHome = System.getProperty("user.home")
        System.setProperty("user.home", home.path)
    }

    @AfterEach
    fun tearDown() {
        System.setProperty("user.home", oldHome)
    }

    /**
     * Takes the first element with this local name in any namespace and parses its text as a
     * Double. Namespace-aware parsing is needed for the "*" wildcard of getElementsByTagNameNS to
     * match. If the tag is missing, item(0) is null and the call throws.
     */
    private fun amount(xml: String, tag: String): Double {
        val doc = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
            .newDocumentBuilder().parse(xml.byteInputStream())
        return doc.getElementsByTagNameNS("*", tag).item(0).textContent.toDouble()
    }

    @Test
    fun `the invoice of a sale with a discount and VAT carries the sale's totals`() {
        val cart = listOf(
            CartItem(product = Product(id = 1, barcode = "T", name = "Tea", price = 1.25), quantity = 3),
            CartItem(product = Product(id = 2, barcode = "R", name = "Rice", price = 4.1), quantity = 1),
        )
        // Tea 3 × 1.25 = 3.75 plus Rice 4.1 gives a subtotal of 7.85, before the 10% bill discount
        // and 5% VAT. The asserts compare against CartTotals' own results rather than fixed
        // numbers.
        val totals = CartTotals.calculate(cart, 0, settings, BillDiscount(percent = true, value = 10.0))

        val xml = Fawtara.buildXml(fawtaraDoc(41L, cart, totals.discountAmount, totals.vatAmount, null), settings)

        // LineExtensionAmount is expected to hold the subtotal before the discount.
        // TaxInclusiveAmount and PayableAmount are both expected to hold the final total.
        assertEquals(totals.subtotal, amount(xml, "LineExtensionAmount"))
        assertEquals(totals.discountAmount, amount(xml, "AllowanceTotalAmount"))
        assertEquals(totals.vatAmount, amount(xml, "TaxAmount"))
        assertEquals(totals.totalAmount, amount(xml, "TaxInclusiveAmount"))
        assertEquals(totals.totalAmount, amount(xml, "PayableAmount"))
    }

    @Test
    fun `an answer outside 2xx and 4xx keeps the queue and stops, a 2xx moves it to sent`() {
        val s = settings.copy(fawtaraOn = true, fawtaraApiUrl = "http://127.0.0.1:1/", fawtaraToken = "t")
        val cart = listOf(CartItem(product = Product(id = 1, barcode = "T", name = "Tea", price = 1.0), quantity = 1))
        Fawtara.enqueue(fawtaraDoc(1L, cart, 0.0, 0.05, null), s)
        Fawtara.enqueue(fawtaraDoc(2L, cart, 0.0, 0.05, null), s)

        // The sender lambda gets three values, the second of which is the token, and returns a
        // status code and a body. A 511 is expected to yield SendReport(0, 0, 2, "HTTP 511"), so
        // both invoices are still there for the next call.
        val refused = Fawtara.sendPending(s) { _, _, _ -> 511 to "unknown token" }
        assertEquals(Fawtara.SendReport(0, 0, 2, "HTTP 511"), refused)

        val tokens = mutableListOf<String>()
        // On a 200, one call sends both queued invoices, each with the settings' token "t", and
        // the report is SendReport(2, 0, 0). The sent folder under the temporary home then holds
        // two files.
        val sent = Fawtara.sendPending(s) { _, token, _ -> tokens += token; 200 to "accepted" }
        assertEquals(Fawtara.SendReport(2, 0, 0), sent)
        assertEquals(listOf("t", "t"), tokens)
        assertEquals(2, File(home, ".souqpulse/fawtara/sent").listFiles()!!.size)
    }
}
