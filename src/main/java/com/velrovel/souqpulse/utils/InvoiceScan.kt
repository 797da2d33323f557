/*
 * Turns scanned text into an invoice id and tells prefixed invoice numbers apart from bare receipt
 * codes.
 */
package com.velrovel.souqpulse.utils

/**
 * Parses a scanned code to one invoice/transaction id.
 *
 * Accepts either an "INV"/"#"-prefixed invoice number or a bare 6–7 digit
 * receipt code; anything else is ignored, never guessed.
 */
object InvoiceScan {
    /**
     * Leading zeros are dropped before the capture, so "INV-0042", "inv 42" and "#42" all give 42.
     */
    private val prefixed = Regex("""^(?:INV\s*[#\-]?\s*|#)0*(\d{1,10})$""", RegexOption.IGNORE_CASE)
    private val receiptCode = Regex("""^\d{6,7}$""")   // bare receipt code, no prefix

    /** Invoice id plus whether the code carried an INV/# prefix; null when it isn't a positive id. */
    fun parse(code: String): Pair<Long, Boolean>? {
        val c = code.trim()
        prefixed.matchEntire(c)?.let { return (it.groupValues[1].toLongOrNull()?.takeIf { n -> n > 0 } ?: return null) to true }
        // A bare code keeps all its digits; a five-digit code matches neither pattern, and
        // "000000" parses to zero, so both return null.
        if (receiptCode.matches(c)) return (c.toLongOrNull()?.takeIf { it > 0 } ?: return null) to false
        return null
    }
}
