/*
 * Room loads one transaction row plus every cart item whose transactionId equals its id, each with
 * its product.
 */
package com.velrovel.souqpulse.data.local.entity

import androidx.room.Embedded
import androidx.room.Relation

data class TransactionWithItems(
    @Embedded val transaction: TransactionEntity,
    @Relation(
        entity = CartItemEntity::class,
        parentColumn = "id",
        entityColumn = "transactionId"
    )
    val items: List<CartItemWithProduct>
)
