/*
 * Formats, rounds and parses money amounts, and converts timestamps to and from one fixed text
 * pattern. Display and VAT results all pass through round3, so they carry at most three decimals.
 * The parse methods return null instead of throwing.
 */
package com.velrovel.souqpulse.utils

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Currency formatting + amount parsing.
 * - Display: "%.3f $symbol"  (e.g. "0.000 OMR", "1.250 OMR")
 * - Round:   3 decimals HALF_UP
 */
object CurrencyUtils {

    private const val PATTERN_OMR = "%.3f %s"

    fun formatOMR(amount: Double): String =
        formatAmount(amount, "OMR")

    fun formatOMRString(amount: Double): String =
        formatAmount(amount, "OMR")

    /**
     * Rounds before printing, so 1.2345 becomes 1.235 by HALF_UP first; Locale.US keeps the
     * decimal separator a dot.
     */
    fun formatAmount(amount: Double, symbol: String = "OMR"): String =
        String.format(Locale.US, PATTERN_OMR, round3(amount), symbol)

    fun round3(amount: Double): Double {
        // BigDecimal.valueOf throws on NaN or infinity, so these map to 0.0.
        if (amount.isNaN() || amount.isInfinite()) return 0.0
        // valueOf goes through the double's shortest decimal string, so 2.0005 rounds to 2.001
        // despite binary error.
        return BigDecimal.valueOf(amount)
            .setScale(3, RoundingMode.HALF_UP)
            .toDouble()
    }

    fun calculateVat(subtotal: Double, vatRatePercent: Double = 5.0): Double =
        round3(subtotal * (vatRatePercent / 100.0))

    /**
     * Example: subtotal 10.0 at 5% gives VAT 0.5, total 10.5.
     */
    fun calculateTotal(subtotal: Double, vatRatePercent: Double = 5.0): Double =
        round3(subtotal + calculateVat(subtotal, vatRatePercent))

    /** Accept "1234.567" and "1234,567". Returns null on invalid. */
    fun parseAmount(input: String): Double? {
        val cleaned = input.trim().replace(',', '.')
        if (cleaned.isEmpty()) return null
        // After the comma swap, "1,234.5" has two dots and is rejected, so grouping separators
        // never parse.
        if (cleaned.count { it == '.' } > 1) return null
        val v = cleaned.toDoubleOrNull() ?: return null
        if (!v.isFinite()) return null
        return v
    }

    const val VAT_RATE = 0.05

    fun formatTimestamp(millis: Long): String =
        SimpleDateFormat(TIMESTAMP_PATTERN, Locale.US).format(Date(millis))

    fun nowTimestamp(): String = formatTimestamp(System.currentTimeMillis())

    fun parseTimestamp(text: String): Long? = try {
        // A new formatter per call avoids sharing SimpleDateFormat across threads; non-lenient
        // parsing rejects out-of-range fields such as month 13.
        SimpleDateFormat(TIMESTAMP_PATTERN, Locale.US)
            .apply { isLenient = false }
            .parse(text.trim())?.time
    } catch (_: Exception) {
        null
    }

    const val TIMESTAMP_PATTERN = "yyyy-MM-dd HH:mm:ss"
}
