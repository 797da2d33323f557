/*
 * One quick-sale invoice line, with its revenue, cost and return flag.
 */
package com.velrovel.souqpulse.domain.model

data class QuickSaleLine(
    val invoiceId: Long,
    val timestamp: String,
    val name: String,
    val quantity: Int,
    val revenue: Double,
    val cost: Double,
    val isReturn: Boolean = false,
) {
    /**
     * Revenue minus cost, passed through r.
     */
    val profit: Double get() = r(revenue - cost)
}
