/*
 * Turns a barcode value into its bar modules for the label, sticker, slip, receipt and PDF
 * drawers. A 13-digit value with a valid check digit is drawn as EAN-13, anything else as Code 128.
 * The module patterns come from ZXing's writers, which leave out the quiet zones.
 */
package com.velrovel.souqpulse.utils

import com.google.zxing.oned.Code128Writer
import com.google.zxing.oned.EAN13Writer

/**
 * One-dimensional barcode encoder: one Boolean per module, true for a bar.
 */
object BarcodeEncoder {

    /**
     * Modules of [value], without quiet zones: 95 for an EAN-13 product code, otherwise the Code
     * 128 pattern. A blank value, or one Code 128 cannot carry (characters outside ASCII, more
     * than 80 characters), gives an empty array, so nothing is drawn.
     */
    fun encode(value: String): BooleanArray {
        val v = value.trim()
        if (v.isEmpty()) return BooleanArray(0)
        // A 13-digit code whose last digit does not check out is still printed, as Code 128, so
        // it scans back to exactly the digits on the label.
        if (v.length == 13 && v.all { it in '0'..'9' } && BarcodeGenerator.checkDigit(v.take(12)) == v[12] - '0') {
            return EAN13Writer().encode(v)
        }
        return try {
            Code128Writer().encode(v)
        } catch (e: IllegalArgumentException) {
            BooleanArray(0)
        }
    }
}
