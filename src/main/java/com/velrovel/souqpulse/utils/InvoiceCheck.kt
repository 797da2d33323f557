/*
 * Works out how much a single sale lost when its discounted total fell short of what its items
 * cost.
 */
package com.velrovel.souqpulse.utils

import com.velrovel.souqpulse.domain.model.Transaction

object InvoiceCheck {
    /**
     * Loss on one sale: how far the net total (line totals minus the discount) fell
     * below the cost of its non-gift items, rounded to three decimals.
     *
     * Returns 0 for payouts, returns, empty sales, or when the sale covered its costs.
     */
    fun loss(tx: Transaction): Double {
        if (tx.isPayout || tx.isReturn || tx.items.isEmpty()) return 0.0
        // Gift-category items add to gross sales on the next line but not to cost, so they can
        // make a sale look covered.
        val cost = tx.items.filter { !it.product.category.equals("Gift", true) }
            .sumOf { it.product.costPrice * it.quantity }
        val grossSales = tx.items.sumOf { it.unitPrice * it.quantity }
        val net = grossSales - tx.discountAmount
        // A cost near zero, such as an all-gift sale, counts as no loss; the 0.0005 margin also
        // absorbs floating-point noise.
        if (cost <= 0.0005) return 0.0
        if (net >= cost - 0.0005) return 0.0
        // Example: cost 10.0 and net 7.25 give 2.75, scaled to 2750, rounded, then returned as
        // 2.75.
        return Math.round((cost - net) * 1000) / 1000.0
    }
}
