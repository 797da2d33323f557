/*
 * Checks that labelBatchFor expands chosen products into one label per copy, each with barcode,
 * trimmed name and formatted price, and carries the settings' show options. It also checks that
 * LabelPrinter.print fails with a message naming a printer it cannot find.
 */
package com.velrovel.souqpulse.branches

import com.velrovel.souqpulse.domain.model.Product
import com.velrovel.souqpulse.presentation.viewmodel.PosSettings
import com.velrovel.souqpulse.ui.components.labelBatchFor
import com.velrovel.souqpulse.utils.CurrencyUtils
import com.velrovel.souqpulse.utils.LabelPrinter
import com.velrovel.souqpulse.utils.LabelSize
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import org.junit.jupiter.api.Test

class LabelBatchTest {

    private val settings = PosSettings(currencySymbol = "SAR", labelShowPrice = true, labelShowStoreName = false)
    private val tea = Product(id = 11, barcode = "6291000000011", name = " Tea ", price = 1.5, stockQuantity = 10)
    private val rice = Product(id = 12, barcode = "6291000000028", name = "Rice", price = 4.25, stockQuantity = 5)

    @Test
    fun `two products with 2 and 3 copies give five labels with their barcode and price`() {
        // Copy counts are looked up by product id. Tea 2 and Rice 3 give five labels in product
        // order, and " Tea " appears as "Tea".
        val batch = labelBatchFor(listOf(tea, rice), mapOf(tea.id to 2, rice.id to 3), settings)

        assertEquals(5, batch.labels.size)
        assertEquals(List(2) { "6291000000011" } + List(3) { "6291000000028" }, batch.labels.map { it.barcode })
        assertEquals(List(2) { "Tea" } + List(3) { "Rice" }, batch.labels.map { it.productName })
        assertEquals(
            List(2) { CurrencyUtils.formatAmount(1.5, "SAR") } + List(3) { CurrencyUtils.formatAmount(4.25, "SAR") },
            batch.labels.map { it.priceText })
        assertEquals(true, batch.options.showPrice)
        assertEquals(false, batch.options.showStoreName)
        // The preview groups the copies: two distinct labels.
        assertEquals(listOf(2, 3), batch.labels.groupingBy { it }.eachCount().values.toList())
    }

    @Test
    fun `printing to a printer that is not there fails with the printer's name`() {
        val batch = labelBatchFor(listOf(tea), mapOf(tea.id to 1), settings)
        val (ok, msg) = LabelPrinter.print(batch.labels, batch.options, LabelSize.LABEL_50x30, "No Such Label Printer")
        assertFalse(ok)
        assertEquals("Printer not found: No Such Label Printer", msg)
        // An empty printer name is expected to be reported as not ready.
        assertFalse(LabelPrinter.isReady(""))
    }
}
