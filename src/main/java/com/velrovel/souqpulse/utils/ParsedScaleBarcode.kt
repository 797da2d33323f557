/*
 * Holds a scale barcode's parts: raw text, PLUs and embedded value.
 */
package com.velrovel.souqpulse.utils

import com.velrovel.souqpulse.presentation.viewmodel.PosSettings
import kotlin.math.pow

data class ParsedScaleBarcode(
    val rawBarcode: String,
    val productPlu: String,
    val alternativePlu: String,
    val embeddedValue: Double,
    val isWeightInKg: Boolean = true
) {
    companion object {
        /**
         * Reads a 13-digit scale code: prefix, item code (scaleCodeDigits, clamped to 4–6), value, check
         * digit. With prefix 20 and 5 digits, 2000042012502 gives PLU 00042 (or 42) and 1250, which is
         * 1.250 at 3 decimals. Null when the scale is off or the code is not all digits or matches no prefix.
         */
        fun parse(code: String, s: PosSettings): ParsedScaleBarcode? {
            if (!s.featureScale || code.length != 13 || !code.all { it.isDigit() }) return null
            val prefix = s.scalePrefixes.split(',').map { it.trim() }.firstOrNull { it.isNotEmpty() && code.startsWith(it) } ?: return null
            val digits = s.scaleCodeDigits.coerceIn(4, 6)
            val plu = code.drop(prefix.length).take(digits)
            val value = code.drop(prefix.length + digits).dropLast(1).toLongOrNull() ?: return null
            return ParsedScaleBarcode(code, plu, plu.trimStart('0').ifBlank { "0" },
                value / 10.0.pow(s.scaleDecimals.coerceIn(0, 3)), s.scaleValueKind != "PRICE")
        }
    }
}
