/*
 * Holds one line of a used purchase as an immutable value, with the receipt total and stock status
 * computed from the stored fields on each read.
 */
package com.velrovel.souqpulse.domain.model

import androidx.compose.runtime.internal.StabilityInferred

/**
 * One purchased item in a used buy. The item is either added to stock (with a
 * barcode) when [toStock] is checked, or just recorded as a line on the used
 * receipt.
 */
@StabilityInferred(parameters = 1)
data class UsedBuyItem(
    val name: String = "",
    val serial: String = "",
    val condition: String = "",
    val quantity: Int = 1,
    val price: Double = 0.0,
    /** Optional standalone sell price for this item; 0 = not entered. */
    val sellPrice: Double = 0.0,
    /** true = included in stock · false = receipt-only line. */
    val toStock: Boolean = false,
    /** Stock barcode; blank when the item is not in stock. */
    val barcode: String = "",
) {
    /**
     * The unit price times the quantity, so a price of 12.5 and a quantity of 4 give 50.0.
     */
    val lineTotal: Double get() = price * quantity
    /**
     * Follows only the barcode, not toStock, and a barcode of just spaces counts as not in stock.
     */
    val inStock: Boolean get() = barcode.isNotBlank()
}
