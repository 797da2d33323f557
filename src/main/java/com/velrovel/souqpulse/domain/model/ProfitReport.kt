/*
 * Scales by 1000, rounds to the nearest whole number and scales back, so 2.34567 gives 2.346.
 */
package com.velrovel.souqpulse.domain.model

import com.velrovel.souqpulse.utils.QuickSaleStore
import java.time.LocalDateTime
import java.time.ZoneId
import kotlin.math.abs

fun roundToThreeDecimals(v: Double): Double = Math.round(v * 1_000.0) / 1_000.0

/** Short name for [roundToThreeDecimals], used by the report builders. */
internal fun r(v: Double): Double = roundToThreeDecimals(v)

/*
 * Builds a period profit report from sales, returns and payout transactions, and computes repair
 * parts cost from closed repair jobs. `calculate` walks every transaction once and sorts each one
 * into goods, service, expense or owner-withdrawal totals. Goods lines are also rolled up per
 * product and per category. The derived profit and margin properties are computed from those
 * stored totals, and `serviceCostOf` supplies the parts cost that `calculate` can take in.
 */

/**
 * All money totals arrive already rounded through `r`, so the derived properties below work on
 * rounded inputs.
 */
data class ProfitReport(
    val goodsSales: Double,
    val goodsCost: Double,
    val serviceIncome: Double,
    val discounts: Double,
    val expenses: Double,
    val linesWithoutCost: Int,
    val products: List<ProductProfit>,
    val expensesByType: List<Pair<String, Double>> = emptyList(),
    /** Cash pulled out as owner draws — NOT a business expense (excluded from [expenses]). */
    val ownerWithdrawals: Double = 0.0,
    /** Revenue & profit aggregated per product CATEGORY. */
    val categories: List<CategoryProfit> = emptyList(),
    /** Parts cost set against service income. */
    val serviceCost: Double = 0.0,
) {
    val goodsProfit: Double get() = r(goodsSales - goodsCost)
    val serviceProfit: Double get() = r(serviceIncome - serviceCost)
    /**
     * Gross profit is goods profit plus service profit less discounts; for example goods profit
     * 300, service income 100, service cost 20 and discounts 10 give 370.
     */
    val grossProfit: Double get() = r(goodsProfit + serviceIncome - serviceCost - discounts)
    val netProfit: Double get() = r(grossProfit - expenses)
    /** True when the period lost money (net profit below zero). */
    val isLoss: Boolean get() = netProfit < -0.0005
    /**
     * Margin is net profit over combined goods and service revenue, for example net 50 on 400
     * goods plus 100 service gives 10; with no revenue it returns 0 and does not divide.
     */
    val marginPercent: Double get() = (goodsSales + serviceIncome).let {
        if (it > 0.0005) netProfit / it * 100 else 0.0
    }
    /** Products sold at a loss (profit < 0), worst first. */
    val lossProducts: List<ProductProfit> get() = products.filter { it.profit < -0.0005 }.sortedBy { it.profit }
    /** Products making a profit, best first. */
    val topProducts: List<ProductProfit> get() = products.filter { it.profit > 0.0005 }.sortedByDescending { it.profit }

    companion object {
        /**
         * Supplier goods settlement is a payout for stock, not an operating
         * expense: a payout whose method (after the `PAYOUT:` prefix) starts
         * with "Supplier" is left out of expenses and owner withdrawals.
         */
        fun isSupplierPayout(tx: Transaction): Boolean =
            tx.paymentMethod
                .removePrefix("PAYOUT:")
                .trim()
                .startsWith("Supplier", ignoreCase = true)

        /**
         * Takes one pass over the transactions, accumulating into local totals and maps, and
         * builds the report with every amount rounded at the end.
         */
        fun calculate(
            transactions: List<Transaction>,
            serviceCost: Double = 0.0,
            quickCosts: Map<Long, Map<String, Double>> = QuickSaleStore.costs(),
            quickServiceInvoices: Set<Long>? = null,
        ): ProfitReport {
            // When a quick-invoice set is supplied, the passed-in service cost
            // is ignored and only recorded quick-sale costs count.
            val effectiveServiceCost = if (quickServiceInvoices != null) 0.0 else serviceCost
            // Parts cost recorded against quick-sale service lines, kept apart so it can be added
            // to the effective service cost.
            var quickCost = 0.0
            var goodsSales = 0.0
            var goodsCost = 0.0
            var serviceIncome = 0.0
            var discounts = 0.0
            var expenses = 0.0
            var linesWithoutCost = 0
            var ownerWithdrawals = 0.0
            val expenseByType = linkedMapOf<String, Double>()
            // barcode -> [revenue, cost, qty]
            val agg = linkedMapOf<String, DoubleArray>()
            // Display name per product key; a later line with the same key overwrites the earlier
            // name.
            val names = linkedMapOf<String, String>()
            // category -> [revenue, cost, qty]
            val catAgg = linkedMapOf<String, DoubleArray>()

            for (tx in transactions) {
                // Payout amounts go through abs, so the stored sign does not matter; supplier
                // payouts are dropped entirely.
                if (tx.isPayout) {
                    if (isSupplierPayout(tx)) continue
                    // Owner cash draws are tracked separately and must NOT be
                    // deducted as a business expense.
                    if (Expenses.isOwnerWithdrawal(tx)) {
                        ownerWithdrawals += abs(tx.totalAmount)
                    } else {
                        expenses += abs(tx.totalAmount)
                        val type = Expenses.typeOf(tx)
                        expenseByType[type] = (expenseByType[type] ?: 0.0) + abs(tx.totalAmount)
                    }
                    continue
                }
                // Returns subtract revenue, cost and quantity, and discounts are only added from
                // non-return sales.
                val sign = if (tx.isReturn) -1 else 1
                if (!tx.isReturn) discounts += tx.discountAmount
                for (item in tx.items) {
                    val revenue = sign * abs(item.totalPrice)
                    if (ServiceCharges.isService(item.product)) {
                        // With a quick-invoice set, a service line counts only when its invoice,
                        // the original invoice for a return, is not in the set and has a recorded
                        // cost for this barcode.
                        if (quickServiceInvoices != null) {
                            val invoiceId = if (tx.isReturn) tx.returnOfId else tx.id
                            if (invoiceId in quickServiceInvoices) continue
                            val invoiceCosts = quickCosts[invoiceId]
                            if (invoiceCosts == null || item.product.barcode !in invoiceCosts) continue
                        }
                        serviceIncome += revenue
                        // Add any quick-sale parts cost recorded for this line's
                        // invoice, negated for returns.
                        quickCosts[if (tx.isReturn) tx.returnOfId else tx.id]
                            ?.get(item.product.barcode)
                            ?.let { quickCost += sign * abs(item.quantity) * it }
                        continue
                    }
                    // A negative cost price is clamped to zero; for example a return of 2 units
                    // costing 5 each gives a line cost of -10.
                    val lineCost = sign * abs(item.quantity) * item.product.costPrice.coerceAtLeast(0.0)
                    // Only sales lines are counted, so returning an item without a cost does not
                    // raise the count twice.
                    if (item.product.costPrice <= 0.0 && !tx.isReturn) linesWithoutCost++
                    goodsSales += revenue
                    goodsCost += lineCost
                    // Products with a blank barcode are keyed by name, so items that share a name
                    // merge into one entry.
                    val barcode = item.product.barcode.ifBlank { item.product.name }
                    names[barcode] = item.product.nameEn.ifBlank { item.product.name }
                    val sums = agg.getOrPut(barcode) { DoubleArray(3) }
                    sums[0] += revenue
                    sums[1] += lineCost
                    sums[2] += sign * abs(item.quantity)
                    // Roll the same line up into its category.
                    val category = item.product.category.trim().ifBlank { "General" }
                    val cat = catAgg.getOrPut(category) { DoubleArray(3) }
                    cat[0] += revenue
                    cat[1] += lineCost
                    cat[2] += sign * abs(item.quantity)
                }
            }
            // Products keep their first-seen order, while expense types and categories are sorted
            // by amount and revenue, largest first.
            return ProfitReport(
                goodsSales = r(goodsSales),
                goodsCost = r(goodsCost),
                serviceIncome = r(serviceIncome),
                discounts = r(discounts),
                expenses = r(expenses),
                linesWithoutCost = linesWithoutCost,
                products = agg.map { (barcode, sums) ->
                    ProductProfit(
                        names[barcode] ?: barcode,
                        sums[2].toInt(),
                        r(sums[0]),
                        r(sums[1]),
                    )
                },
                expensesByType = expenseByType.map { (type, amount) -> type to r(amount) }
                    .sortedByDescending { it.second },
                ownerWithdrawals = r(ownerWithdrawals),
                categories = catAgg.map { (category, sums) ->
                    CategoryProfit(category, sums[2].toInt(), r(sums[0]), r(sums[1]))
                }.sortedByDescending { it.revenue },
                serviceCost = r(effectiveServiceCost + quickCost),
            )
        }

        /**
         * Sums the cost of closed, non-quick jobs with positive cost whose delivery time parses
         * and falls in the inclusive range; a job whose time cannot be parsed is left out.
         */
        fun serviceCostOf(
            jobs: List<RepairJob>,
            fromMillis: Long,
            toMillis: Long,
        ): Double = r(
            jobs.filter { job ->
                !job.quick &&
                    job.cost > 0.0 &&
                    RepairJobStatus.isClosed(job.status) &&
                    millisOf(job.deliveredAt)?.let { it in fromMillis..toMillis } == true
            }.sumOf { it.cost },
        )

        /**
         * Swaps a space separator for `T` and keeps the first 19 characters, so any fractional
         * seconds or offset are cut off before parsing in the system time zone.
         */
        private fun millisOf(timestamp: String): Long? = try {
            LocalDateTime.parse(
                timestamp.trim().replace(' ', 'T').take(19)
            ).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        } catch (_: Throwable) {
            // Any parse failure yields null, which `serviceCostOf` treats as outside the range.
            null
        }
    }
}
