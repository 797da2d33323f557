/*
 * Holds one cart line; its total is recomputed from quantity and unit price on every read.
 */
package com.velrovel.souqpulse.domain.model

/**
 * Represents an item in the shopping cart
 */
data class CartItem(
    val id: Long = 0,
    val product: Product,
    val quantity: Int = 1,
    val unitPrice: Double = product.price, // Can be different from product price
    val note: String = ""
) {
    val totalPrice: Double
        get() = quantity * unitPrice
}
