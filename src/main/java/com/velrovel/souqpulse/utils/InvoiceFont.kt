/*
 * Font choices for invoice PDFs; fromKey matches names exactly and otherwise falls back to MODERN.
 */
package com.velrovel.souqpulse.utils

/** Invoice PDF font. Stored by name; unknown values fall to [MODERN]. */
enum class InvoiceFont {
    MODERN,
    CLASSIC,
    CLEAN;

    companion object { fun fromKey(key: String): InvoiceFont = entries.firstOrNull { it.name == key } ?: MODERN }
}
