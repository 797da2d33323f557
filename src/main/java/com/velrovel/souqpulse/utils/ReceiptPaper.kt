/*
 * Resolves a stored name to a paper kind; unknown names give THERMAL_80.
 */
package com.velrovel.souqpulse.utils

/**
 * Receipt paper choice. [widthDots] is the printable dot width for the
 * thermal kinds; the A4/A5 page kinds pass 0.
 */
enum class ReceiptPaper(val widthDots: Int) {
    THERMAL_80(576),
    THERMAL_58(384),
    A4(0),
    A5(0);

    /**
     * Only A4 and A5 are pages; every other kind counts as thermal.
     */
    val isPage get() = this == A4 || this == A5
    val isThermal get() = !isPage

    companion object {
        fun fromKey(key: String) = entries.firstOrNull { it.name == key } ?: THERMAL_80
    }
}
