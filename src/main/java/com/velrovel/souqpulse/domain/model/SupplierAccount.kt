/*
 * Per-supplier totals, from which the amount still owed or already overpaid is derived.
 */
package com.velrovel.souqpulse.domain.model

data class SupplierAccount(
    val company: String,
    val sellerName: String,
    val phone: String,
    val bought: Double,
    val paid: Double,
    val lastDate: String,
    val purchaseCount: Int,
    /** Stock given back to the supplier — offsets what we owe. */
    val returned: Double = 0.0
) {
    /**
     * Clamped at zero and rounded to three decimals, so at most one of balance and credit is
     * positive; for example, bought 100, paid 70 and returned 10 gives a balance of 20 and a
     * credit of 0.
     */
    val balance: Double
        get() = Math.round((bought - paid - returned).coerceAtLeast(0.0) * 1000) / 1000.0
    val credit: Double
        get() = Math.round((paid + returned - bought).coerceAtLeast(0.0) * 1000) / 1000.0
}
