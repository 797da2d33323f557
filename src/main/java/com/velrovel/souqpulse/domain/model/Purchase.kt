/*
 * Describes one supplier purchase and derives its display number, totals and outstanding balance
 * from its lines and payment. Two search helpers read the same fields: matches filters by free
 * text, and billNoMatch ranks bill-number lookups by tier.
 */
package com.velrovel.souqpulse.domain.model

import java.util.Locale

data class Purchase(
    val id: Long = 0,
    val timestamp: String = "",
    val supplierCompany: String,
    val sellerName: String = "",
    val sellerPhone: String = "",
    /** Optional bill/receipt number the SUPPLIER gave us (the vendor's
     *  own invoice no), kept separate from OUR PUR number. */
    val supplierInvoiceNo: String = "",
    val note: String = "",
    /** Staff name that received + processed this purchase. */
    val receivedBy: String = "",
    val items: List<PurchaseLine> = emptyList(),
    val paidNow: Double = 0.0,
    /** Payment channel for what we paid now. */
    val paidFrom: String = "CASH",
    /** Branch this purchase is recorded under. */
    val branchId: Long = 0L
) {
    /**
     * Zero-pads the id to five digits, so id 42 gives "PUR #00042". Locale.US keeps the digits
     * ASCII.
     */
    val number: String get() = "PUR #%05d".format(Locale.US, id)

    /** Payout-style reason line naming the supplier and this purchase. */
    val payoutReason: String get() = "Supplier: $supplierCompany · $number"

    val totalQuantity: Int get() = items.sumOf { it.quantity }
    val totalCost: Double get() = items.sumOf { it.lineTotal }

    /** Outstanding amount, never negative, rounded to 3 decimals. */
    val unpaid: Double get() = Math.round((totalCost - paidNow).coerceAtLeast(0.0) * 1000) / 1000.0

    /**
     * Every query word must appear in the text fields, name our own
     * purchase number, or (with 4+ digits) be part of the seller phone.
     */
    fun matches(query: String): Boolean {
        // Lowercases and splits on whitespace, so each word is tested on its own and every word
        // must hit.
        val words = query.trim().lowercase(Locale.ROOT).split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (words.isEmpty()) return true

        // Joins all searchable fields, including each line's name and barcode, into one lowercase
        // string for substring tests.
        val haystack = buildList {
            add(supplierCompany); add(sellerName); add(sellerPhone); add(supplierInvoiceNo)
            add(note); add(timestamp); add(receivedBy)
            items.forEach { l -> add(l.name); add(l.barcode) }
        }.joinToString(" ").lowercase(Locale.ROOT)

        val digitsOf: (String) -> String = { raw -> raw.filter(Char::isDigit) }
        val phoneDigits = digitsOf(sellerPhone)
        return words.all { word ->
            val d = digitsOf(word)
            // Strips "#", "pur" and "#" in that order, then leading zeros, so "pur#00042", "#42"
            // and "00042" all reduce to "42".
            val n = word.removePrefix("#").removePrefix("pur").removePrefix("#").trimStart('0')
            // A word also matches when it is just "pur".
            val ourNumber = n.isNotEmpty() && n.all { it.isDigit() } && n.toLongOrNull() == id
            (haystack.contains(word) || ourNumber || word == "pur") ||
                (d.length >= 4 && d == word.filter { it != '+' && it != '-' } && phoneDigits.contains(d))
        }
    }

    /**
     * Score a BILL-NUMBER query against this purchase.
     * Tiers: 2 = exact (our PUR number or the supplier's own invoice
     * no, case/leading-zero tolerant); 1 = substring of the supplier's
     * invoice no; 0 = no match.
     */
    fun billNoMatch(query: String): Int {
        // Spaces are removed, so "PUR # 42" is read as "pur#42".
        val q = query.trim().lowercase(Locale.ROOT).replace(" ", "")
        if (q.isEmpty()) return 0
        val supplier = supplierInvoiceNo.trim().lowercase(Locale.ROOT).replace(" ", "")
        val qNum = q.removePrefix("pur").removePrefix("#").trimStart('0').toLongOrNull()
        // Requires the "pur" prefix, so a bare "42" never matches our id. It can still match a
        // supplier invoice number.
        val byId = qNum != null && qNum == id && q.startsWith("pur")
        return when {
            supplier.isNotEmpty() &&
                (supplier == q || supplier.trimStart('0') == q.trimStart('0').ifEmpty { "0" }) -> 2
            byId -> 2
            // Only a partial match on the supplier invoice scores 1. Our number has no partial
            // tier.
            supplier.isNotEmpty() && supplier.contains(q) -> 1
            else -> 0
        }
    }
}
