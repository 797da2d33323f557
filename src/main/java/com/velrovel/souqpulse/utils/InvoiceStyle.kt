/*
 * Holds an invoice's look and converts accent colors between 24-bit integers and hex text.
 */
package com.velrovel.souqpulse.utils

/**
 * Invoice appearance: layout template, accent color, border frame, font and watermark.
 */
data class InvoiceStyle(
    val template: InvoiceTemplate = InvoiceTemplate.MODERN,
    val accent: Int = DEFAULT_ACCENT,
    val border: InvoiceBorder = InvoiceBorder.NONE,
    val font: InvoiceFont = InvoiceFont.MODERN,
    val watermark: Boolean = false,
) {
    companion object {
        const val DEFAULT_ACCENT = 0x4F46E5

        /** Parses "#RRGGBB" / "RRGGBB"; null for anything else. */
        fun parseHex(text: String): Int? {
            val h = text.trim().removePrefix("#")
            // Only exactly six hex digits pass, so "#4F46E5" gives 0x4F46E5, while "#FFF" or an
            // eight-digit value with alpha returns null.
            if (h.length != 6 || h.any { it.lowercaseChar() !in "0123456789abcdef" }) return null
            return h.toInt(16)
        }

        /**
         * Masking drops any alpha byte, so 0xFF4F46E5 formats as "#4F46E5".
         */
        fun toHex(rgb: Int) = "#%06X".format(rgb and 0xFFFFFF)
    }
}
