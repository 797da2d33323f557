/*
 * Turns transactions into signed quick-sale lines and totals them. `lines` keeps non-payout
 * transactions whose invoice id is not excluded, where a return uses its original sale's id. It
 * then takes their service items and prices each through a per-invoice cost map keyed by barcode.
 * `summary` sums those lines, and returns cancel their sales because their values are negative.
 */
package com.velrovel.souqpulse.domain.model

import com.velrovel.souqpulse.utils.QuickSaleStore

object QuickSales {

    /** Every quick-sale line in [transactions], newest first, optionally excluding invoices.
 *  Quick-sale costs are passed in and default to those from [QuickSaleStore]. */
    fun lines(
        transactions: List<Transaction>,
        quickCosts: Map<Long, Map<String, Double>> = QuickSaleStore.costs(),
        excludeInvoices: Set<Long> = emptySet()
    ): List<QuickSaleLine> =
        transactions
            .filter { !it.isPayout && (if (it.isReturn) it.returnOfId else it.id) !in excludeInvoices }
            .flatMap { tx ->
        val sign = if (tx.isReturn) -1 else 1
        tx.items
            .filter { ServiceCharges.isService(it.product) }
            .mapNotNull { item ->
                val costMap = quickCosts[if (tx.isReturn) tx.returnOfId else tx.id] ?: return@mapNotNull null
                // An item whose invoice or barcode has no cost entry is skipped, not priced at
                // zero.
                val unitCost = costMap[item.product.barcode] ?: return@mapNotNull null
                // Taking abs before applying the sign makes stored sign irrelevant: a return of
                // quantity 2 or -2 at unit cost 1.5 yields quantity -2, cost -3.0.
                QuickSaleLine(
                    tx.id,
                    tx.timestamp,
                    item.product.nameEn.ifBlank { item.product.name },
                    sign * kotlin.math.abs(item.quantity),          // signed: negative for a void
                    r(sign * kotlin.math.abs(item.totalPrice)),      // signed: negative for a void
                    r(sign * kotlin.math.abs(item.quantity) * unitCost), // signed
                    tx.isReturn
                )
            }
    }.sortedByDescending { it.timestamp }

    /** Aggregate totals for a set of lines (gross sold, cost, net profit, sale count). */
    fun summary(lines: List<QuickSaleLine>): Summary {
        // Return lines carry negative revenue, so this is net of voids.
        val sold = r(lines.sumOf { it.revenue })
        val cost = r(lines.sumOf { it.cost })
        // A void lowers sold and cost but never the sale count.
        val count = lines.count { !it.isReturn }
        return Summary(sold, cost, count)
    }

    data class Summary(val sold: Double, val cost: Double, val count: Int) {
        val profit: Double get() = r(sold - cost)
    }
}
