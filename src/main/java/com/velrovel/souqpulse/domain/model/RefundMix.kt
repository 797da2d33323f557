/*
 * Encodes a refund split into four buckets as a colon-separated payment-method string, and decodes
 * it back. method writes the amounts after the prefix and parts reads them in the same positions,
 * so the order cash, card, wallet, due must stay the same in method, parts and describe.
 */
package com.velrovel.souqpulse.domain.model

import java.util.Locale

/**
 * A refund split across cash / card / wallet / due credit. The pieces are encoded in
 * [Transaction.paymentMethod] as `RETURN:MIX:<cash>:<card>:<wallet>:<due>` (three decimals).
 */
object RefundMix {
    const val PREFIX = "RETURN:MIX:"

    /** The four refund buckets; [total] is their sum rounded to three decimals. */
    data class Parts(val cash: Double, val card: Double, val wallet: Double, val due: Double) {
        /**
         * Rounding removes floating-point noise from the sum: 0.1 + 0.2 gives 0.30000000000000004,
         * times 1000 rounds to 300, so the total is 0.3.
         */
        val total: Double get() = Math.round((cash + card + wallet + due) * 1000) / 1000.0
    }

    private fun f(v: Double) = "%.3f".format(Locale.US, v)

    /** Build the encoded payment-method string for a split refund. */
    fun method(cash: Double, card: Double, wallet: Double, due: Double): String =
        PREFIX + f(cash) + ":" + f(card) + ":" + f(wallet) + ":" + f(due)

    fun isMix(method: String): Boolean = method.startsWith(PREFIX)

    /**
     * Decode any refund's payment-method string into its four buckets. Single-bucket refunds
     * (`RETURN:CARD`, `RETURN:WALLET`, `RETURN:DUE`) attribute the whole absolute [total] to their bucket;
     * anything else is all cash. In a mix, the components after the prefix are read in order as
     * cash:card:wallet:due, with missing or unparsable ones read as 0.
     */
    fun parts(method: String, total: Double): Parts {
        // The total's sign is dropped, so single-bucket refunds always come out non-negative.
        val amt = kotlin.math.abs(total)
        if (isMix(method)) {
            // A mix ignores total and reads its buckets only from the string:
            // "RETURN:MIX:1.500:2.000:0.000:0.500" gives cash 1.5, card 2.0, wallet 0, due 0.5,
            // total 4.0.
            val n = method.removePrefix(PREFIX).split(":").map { it.toDoubleOrNull() ?: 0.0 }
            return Parts(n.getOrElse(0) { 0.0 }, n.getOrElse(1) { 0.0 }, n.getOrElse(2) { 0.0 }, n.getOrElse(3) { 0.0 })
        }
        // Only exact matches reach the card, wallet or due buckets; a mix string never gets here
        // because it returns above.
        return when (method) {
            "RETURN:CARD" -> Parts(0.0, amt, 0.0, 0.0)
            "RETURN:WALLET" -> Parts(0.0, 0.0, amt, 0.0)
            "RETURN:DUE" -> Parts(0.0, 0.0, 0.0, amt)
            else -> Parts(amt, 0.0, 0.0, 0.0) // RETURN:CASH and any unknown refund → all cash
        }
    }

    /** Convenience for the model — decode a refund transaction directly. */
    fun parts(tx: Transaction): Parts = parts(tx.paymentMethod, tx.totalAmount)

    /**
     * Plain-language one-liner for a refund's payment-method string.
     * `money` formats an amount; `head` labels the line; `name` localises a bucket key
     * ("cash", "card", "wallet", "due"). Buckets of 0.0005 or less are left out.
     */
    fun describe(method: String, total: Double, money: (Double) -> String, head: String, name: (String) -> String): String {
        val p = parts(method, total)
        val items = listOf("cash" to p.cash, "card" to p.card, "wallet" to p.wallet, "due" to p.due)
            .filter { it.second > 0.0005 }
            .map { "${name(it.first)} ${money(it.second)}" }
        // If every bucket is filtered out, the result is just the head followed by ": ".
        return "$head: " + items.joinToString(" + ")
    }
}
