/*
 * Builds and parses quality-variant barcodes.
 */
package com.velrovel.souqpulse.domain.model

/**
 * Quality variants share the form barcode plus "#n". These helpers encode and parse that suffix.
 */
object ProductQualities {
    fun barcode(base: String, n: Int): String {
        val b = base.trim()
        // Only the base is trimmed, so " A1 " and 2 give "A1#2".
        return "$b#$n"
    }

    /**
     * Returns the whole barcode when it has no '#'.
     */
    fun baseOf(barcode: String): String = barcode.substringBefore('#')

    fun isQuality(barcode: String): Boolean = barcode.contains('#')
}
