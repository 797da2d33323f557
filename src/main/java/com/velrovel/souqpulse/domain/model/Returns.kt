/*
 * Works out what is still returnable from a sale and how much to refund. lines() totals the
 * quantities of every return linked to the sale under a product, barcode and price key, then
 * shares those totals out across the sale's lines. refundFor() scales the sale's billed total and
 * VAT by the share of line gross being returned, so the refund follows the bill as charged.
 */
package com.velrovel.souqpulse.domain.model

/**
 * Return-engine domain rules, computed from the original transaction and the
 * transactions returned against it.
 */
object Returns {

    /**
     * One returnable line of the original sale. [alreadyReturned] is summed
     * across every previous return of this receipt; return items are matched
     * by product id + barcode + unit price, not by their own ids.
     */
    data class Line(
        val item: CartItem,
        val sold: Int,
        val alreadyReturned: Int
    ) {
        val remaining: Int get() = (sold - alreadyReturned).coerceAtLeast(0)
    }

    /**
     * The refund breakdown, proportional to the original bill's totals.
     */
    data class Refund(
        val subtotal: Double,
        val vat: Double,
        val total: Double
    )

    /**
     * The price is scaled to thousandths and rounded so tiny floating-point differences still
     * match, e.g. 1.2345 and 1.2349 both give 1235.
     */
    private fun key(item: CartItem): String =
        "${item.product.id}|${item.product.barcode}|${Math.round(item.unitPrice * 1000)}"

    private fun Double.roundTo3Decimals(): Double = Math.round(this * 1000) / 1000.0

    /**
     * Match returns to original lines. Only returns linked to [original]
     * count.
     *
     * Previous return quantities are assigned to the original lines in order
     * and capped per line at the sold quantity, so the same product + barcode
     * + unit price on several lines never reports more returned than a line
     * was sold.
     */
    fun lines(original: Transaction, all: List<Transaction>): List<Line> {
        val claims = mutableMapOf<String, Int>()
        all
            .filter { it.isReturn && it.returnOfId == original.id }
            .flatMap { it.items }
            .forEach { returned ->
                claims[key(returned)] = (claims[key(returned)] ?: 0) + returned.quantity
            }
        return original.items.map { item ->
            val claimed = (claims[key(item)] ?: 0).coerceAtMost(item.quantity)
            // Each line takes what it can and leaves the rest for later lines with the same key,
            // e.g. 5 returned against two lines of 3 gives 3 then 2. Any excess beyond the total
            // sold is never assigned.
            claims[key(item)] = (claims[key(item)] ?: 0) - claimed
            Line(item = item, sold = item.quantity, alreadyReturned = claimed)
        }
    }

    /** Proportional refund for the given return quantities (line → qty). */
    fun refundFor(
        original: Transaction,
        lines: List<Pair<CartItem, Int>>
    ): Refund {
        val originalGross = original.items.sumOf { it.unitPrice * it.quantity }
        val returnGross = lines.sumOf { (item, qty) -> item.unitPrice * qty }
        // An empty or non-positive gross gives a zero refund and avoids dividing by zero.
        if (originalGross <= 0.0 || returnGross <= 0.0) {
            return Refund(0.0, 0.0, 0.0)
        }
        val ratio = returnGross / originalGross
        // Example: gross 10, returning 4 gives ratio 0.4, so a total of 11.5 refunds 4.6 and VAT
        // 0.5 refunds 0.2. The subtotal below is taken from the rounded figures, 4.4, so the three
        // always add up.
        val total = (original.totalAmount * ratio).roundTo3Decimals()
        val vat = (original.vatAmount * ratio).roundTo3Decimals()
        return Refund(
            subtotal = (total - vat).roundTo3Decimals(),
            vat = vat,
            total = total
        )
    }

    /** Whether a transaction row is something that can be returned at all. */
    fun isReturnable(tx: Transaction): Boolean =
        !tx.isPayout && !tx.isReturn && tx.items.isNotEmpty()
}
