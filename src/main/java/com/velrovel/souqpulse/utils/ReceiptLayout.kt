/*
 * Holds the display settings for a printed receipt or invoice: paper and font, which sections to
 * show, header and footer text, stamp, letterhead, label overrides and callout boxes. It is an
 * immutable data class, so settings change by copying. The companion turns multi-line editor text
 * into lists and maps and back.
 */
package com.velrovel.souqpulse.utils

data class ReceiptLayout(
    val paper: ReceiptPaper = ReceiptPaper.THERMAL_80,
    val fontSize: ReceiptFontSize = ReceiptFontSize.NORMAL,
    val showLogo: Boolean = true,
    val showStoreNameAr: Boolean = true,
    val showAddress: Boolean = true,
    val showPhone: Boolean = true,
    val showVatin: Boolean = true,
    val showCr: Boolean = true,
    val showCashier: Boolean = true,
    val showStation: Boolean = true,
    val showCustomer: Boolean = true,
    val showItemBarcode: Boolean = true,
    val showItemNotes: Boolean = true,
    // Show the payment details block on a printed receipt.
    val showPaymentDetails: Boolean = true,
    // Free-text lines printed with the header.
    val headerLines: List<String> = emptyList(),
    // Free-text lines printed with the footer.
    val footerLines: List<String> = emptyList(),
    val invoiceStyle: InvoiceStyle = InvoiceStyle(),
    val thermalTemplate: ThermalTemplate = ThermalTemplate.CLASSIC,
    // Stamp / signature image path, its size and caption.
    val stampPath: String = "",
    val stampSize: Int = 100,
    val stampCaption: String = "",
    // Whether the document title is printed.
    val showTitle: Boolean = true,
    // Optional letterhead image with top and bottom margins in mm.
    val letterheadPath: String = "",
    val letterheadTopMm: Int = 45,
    val letterheadBottomMm: Int = 25,
    // Optional footer image.
    val footerImagePath: String = "",
    // Label overrides, stored as "key=value" lines; blank values are dropped.
    val labels: Map<String, String> = emptyMap(),
    // English and Arabic callout box lines.
    val boxEn: List<String> = emptyList(),
    val boxAr: List<String> = emptyList(),
) {
    /**
     * True when either language has at least one box line.
     */
    val hasBoxes: Boolean get() = boxEn.isNotEmpty() || boxAr.isNotEmpty()

    companion object {
        // Splits each line at its first '=' and trims both sides. For example, " total = Sum=1 "
        // gives ("total", "Sum=1"). Lines with no '=', an empty key ("=x") or an empty value
        // ("a=") are dropped, and a repeated key keeps its last value.
        fun parseLabels(text: String): Map<String, String> = text.lines().mapNotNull { l ->
            val i = l.indexOf('='); if (i <= 0) null else l.substring(0, i).trim() to l.substring(i + 1).trim()
        }.filter { it.second.isNotEmpty() }.toMap()

        // Inverse of parseLabels, one "key=value" per line in map order. Blank values are skipped,
        // so they do not survive a round trip.
        fun labelsToText(map: Map<String, String>): String =
            map.filterValues { it.isNotBlank() }.entries.joinToString("\n") { "${it.key}=${it.value}" }

        /** Parse a one-per-line editor field into clean lines. */
        fun parseLines(text: String): List<String> =
            text.lines().map { it.trim() }.filter { it.isNotEmpty() }
    }
}
