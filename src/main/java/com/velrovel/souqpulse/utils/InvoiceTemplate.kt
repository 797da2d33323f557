/*
 * Layout templates for invoices; fromKey matches the stored name exactly, case included, and falls
 * back to MODERN otherwise.
 */
package com.velrovel.souqpulse.utils

/** Invoice layout template. Stored by name; unknown values fall to [MODERN]. */
enum class InvoiceTemplate {
    MODERN,
    CLASSIC,
    BOLD,
    MINIMAL,
    ELEGANT,
    LETTERHEAD;

    companion object { fun fromKey(key: String): InvoiceTemplate = entries.firstOrNull { it.name == key } ?: MODERN }
}
