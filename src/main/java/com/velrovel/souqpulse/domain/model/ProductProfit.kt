/*
 * Holds one product's sold quantity, revenue and cost.
 */
package com.velrovel.souqpulse.domain.model

data class ProductProfit(
    val name: String,
    val quantity: Int,
    val revenue: Double,
    val cost: Double
) {
    /**
     * Computed on every read and rounded to three decimals.
     */
    val profit: Double get() = roundToThreeDecimals(revenue - cost)
}
