/*
 * Value-change handler for the barcode field that stores the text with all whitespace removed, so
 * "123 456" is saved as "123456".
 */
package com.velrovel.souqpulse.ui.components

internal class BarcodeWhitespaceFilter(
    private val row: BulkRow,
) : (String) -> Unit {
    override fun invoke(text: String) {
        // Barcodes never contain whitespace; drop any that was typed or pasted.
        row.barcode = text.filter { ch -> ch.isWhitespace().not() }
    }
}
