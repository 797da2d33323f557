/*
 * Makes barcodes for products that come without one. The codes are EAN-13 numbers in the 20
 * prefix, which GS1 keeps for use inside one shop, so they never match a maker's code.
 */
package com.velrovel.souqpulse.utils

import java.security.SecureRandom

object BarcodeGenerator {

    private val random = SecureRandom()

    /**
     * A random in-store EAN-13: "20", ten random digits and the check digit. Callers retry
     * until the code is not already in use.
     */
    fun generateInStoreEan13(): String {
        val sb = StringBuilder("20")
        repeat(10) { sb.append(random.nextInt(10)) }
        sb.append(checkDigit(sb.toString()))
        return sb.toString()
    }

    /**
     * GS1 check digit of [digits] (12 for EAN-13): weights 3 and 1 alternate from the rightmost
     * digit, and the check digit brings the sum up to a multiple of ten.
     */
    internal fun checkDigit(digits: String): Int {
        var sum = 0
        digits.reversed().forEachIndexed { i, c -> sum += (c - '0') * (if (i % 2 == 0) 3 else 1) }
        return (10 - sum % 10) % 10
    }
}
