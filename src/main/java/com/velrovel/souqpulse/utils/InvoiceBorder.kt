/*
 * Border frames for invoices; fromKey needs the exact stored name, case included, and otherwise
 * returns NONE.
 */
package com.velrovel.souqpulse.utils

/** Invoice border frame. Stored by name; unknown values fall to [NONE]. */
enum class InvoiceBorder {
    NONE,
    THIN,
    DOUBLE,
    ROUNDED,
    CORNERS,
    DECORATIVE;

    companion object { fun fromKey(key: String): InvoiceBorder = entries.firstOrNull { it.name == key } ?: NONE }
}
