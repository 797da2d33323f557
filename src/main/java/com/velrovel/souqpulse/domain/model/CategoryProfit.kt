/*
 * Holds one category's sold quantity, revenue and cost, plus derived profit.
 */
package com.velrovel.souqpulse.domain.model

data class CategoryProfit(
    val name: String,
    val quantity: Int,
    val revenue: Double,
    val cost: Double
) {
    val profit: Double get() = r(revenue - cost)
}
