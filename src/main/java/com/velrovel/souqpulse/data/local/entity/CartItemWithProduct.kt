/*
 * Room loads one cart line together with the product it points to; the product is null when the
 * line has no productId or the product was deleted.
 */
package com.velrovel.souqpulse.data.local.entity

import androidx.room.Embedded
import androidx.room.Relation

data class CartItemWithProduct(
    @Embedded val cartItem: CartItemEntity,
    @Relation(
        parentColumn = "productId",
        entityColumn = "id"
    )
    val product: ProductEntity?
)
