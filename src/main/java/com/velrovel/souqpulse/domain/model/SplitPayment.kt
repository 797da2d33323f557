/*
 * Packs card and wallet shares into one method string, parses them back, and derives drawer cash
 * as the remainder for any method.
 */
package com.velrovel.souqpulse.domain.model

import java.util.Locale

/**
 * Encodes a split payment (part card, part wallet) as a single `paymentMethod` string:
 * `"SPLIT:<card>[:<wallet>]"`. Cash is the implicit remainder (total - card - wallet).
 */
object SplitPayment {
    private const val PREFIX = "SPLIT:"
    private fun f(v: Double) = "%.3f".format(Locale.US, v)

    /**
     * Wallet amounts at or below 0.0005 are left out, so method(4.5, 2.0) is "SPLIT:4.500:2.000"
     * but method(4.5) is "SPLIT:4.500".
     */
    fun method(cardAmount: Double, walletAmount: Double = 0.0) =
        PREFIX + f(cardAmount) + if (walletAmount > 0.0005) ":" + f(walletAmount) else ""

    fun isSplit(method: String) = method.startsWith(PREFIX)

    /**
     * Missing or unparsable parts read as 0.0, so wallet on a card-only string is 0.0.
     */
    private fun part(method: String, i: Int): Double = if (!isSplit(method)) 0.0 else
        method.removePrefix(PREFIX).split(':').getOrNull(i)?.toDoubleOrNull() ?: 0.0

    fun card(method: String): Double = part(method, 0)
    fun wallet(method: String): Double = part(method, 1)

    /** Cash component = total − card − wallet. */
    fun cash(method: String, total: Double): Double =
        Math.round((total - card(method) - wallet(method)) * 1000) / 1000.0

    /** Cash received from a single sale — what actually lands in the drawer. */
    fun cashOf(method: String, total: Double): Double = when {
        // E.g. "SPLIT:4.500:2.000" with total 10.0 leaves 3.5 cash, while methods that are neither
        // split nor CASH add nothing.
        isSplit(method) -> cash(method, total)
        method.equals("CASH", ignoreCase = true) -> total
        else -> 0.0
    }
}
