/*
 * Holds an item's price, stock, sales and balance figures; soldAmount is price times sold rounded
 * to three decimals, e.g. 1.23456 × 1 → 1.235.
 */
package com.velrovel.souqpulse.utils

data class OtherItem(
    val name: String,
    val price: Double = 0.0,
    val stock: Int = 0,
    val sold: Int = 0,
    val cost: Double = 0.0,
    val isBalance: Boolean = false,
    val balance: Double = 0.0,
    val balanceTotal: Double = 0.0
) {
    val soldAmount: Double get() = Math.round((price * sold) * 1000) / 1000.0
}
