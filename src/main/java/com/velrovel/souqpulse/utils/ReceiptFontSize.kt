/*
 * Maps a stored name to a receipt text scale; unknown names give NORMAL.
 */
package com.velrovel.souqpulse.utils

/** Receipt text scale. */
enum class ReceiptFontSize(val scale: Double) {
    SMALL(0.88),
    NORMAL(1.00),
    LARGE(1.15);

    companion object {
        fun fromKey(key: String) = entries.firstOrNull { it.name == key } ?: NORMAL
    }
}
