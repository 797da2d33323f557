/*
 * Pairs one purchase with the amounts paid and returned against it, and derives what remains and
 * whether the bill is open or part-paid.
 */
package com.velrovel.souqpulse.domain.model

data class SupplierBill(
    val purchase: Purchase,
    val paid: Double,
    val returned: Double = 0.0
) {
    /**
     * Rounded to three decimals, so the 0.0005 thresholds below treat leftovers under half a
     * thousandth as settled.
     */
    val total: Double
        get() = Math.round(purchase.totalCost * 1000.0) / 1000.0

    /** Outstanding on this bill — payments and returns both reduce it. */
    val left: Double
        get() = Math.round((total - paid - returned).coerceAtLeast(0.0) * 1000.0) / 1000.0

    /** True while this bill still owes the supplier something. */
    val isOpen: Boolean
        get() = left > 0.0005

    /** Bill money has been paid down but not finished. */
    val isPartPaid: Boolean
        get() = isOpen && paid + returned > 0.0005
}
