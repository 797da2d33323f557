/*
 * Holds a quotation and derives its money totals, display number and expiry date. The subtotal
 * sums the line totals, VAT is a percentage of that subtotal, and the total adds the two. Each
 * value is rounded to three decimals.
 */
package com.velrovel.souqpulse.domain.model

import java.time.LocalDate
import java.util.Locale

/** A price quotation. [timestamp] serves as the quotation date (display + valid-until). */
data class Quotation(
    val id: Long = 0,
    val timestamp: String = "",
    val customerName: String = "",
    val customerPhone: String = "",
    val items: List<QuotationLine> = emptyList(),
    val note: String = "",
    val validDays: Int = 7,
    /** VAT rate in percent, applied on top of the net subtotal. */
    val vatPercent: Double = 0.0,
    /** Name of whoever created it. */
    val createdBy: String = ""
) {
    val subtotal: Double get() = roundMoney(items.sumOf { it.lineTotal })
    /**
     * For example, a subtotal of 100.0 at 15 percent gives VAT 15.0 and a total of 115.0.
     */
    val vat: Double get() = roundMoney(subtotal * vatPercent / 100.0)
    val total: Double get() = roundMoney(subtotal + vat)
    val totalQuantity: Int get() = items.sumOf { it.quantity }

    /** Display number, e.g. QT-00012. */
    val number: String get() = String.format(Locale.US, "QT-%05d", id)

    /** Valid-until date = quotation date + [validDays] (ISO yyyy-MM-dd), or "" if unparseable. */
    val validUntil: String get() = runCatching {
        // Only the first ten characters are parsed as an ISO date, then validDays is added; any
        // parse failure yields the empty string.
        LocalDate.parse(timestamp.take(10)).plusDays(validDays.toLong()).toString()
    }.getOrDefault("")

    /**
     * Rounds half up to three decimals, so 1.23456 becomes 1.235.
     */
    private fun roundMoney(v: Double) = Math.round(v * 1000) / 1000.0
}
