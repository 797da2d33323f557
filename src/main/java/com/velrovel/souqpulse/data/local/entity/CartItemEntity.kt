/*
 * Maps one cart line to a row of the Room table cart_items. A line with no transactionId belongs to
 * the active cart; once checkout or a return sets it, the line is part of that invoice, and the
 * name, barcode, cost and category copied here keep the values of the moment of sale.
 */
package com.velrovel.souqpulse.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Deleting a product sets productId to null and keeps the line; deleting a transaction deletes its
 * lines. A negative costPrice means no cost was captured for the line.
 */
@Entity(
    tableName = "cart_items",
    foreignKeys = [
        ForeignKey(
            entity = ProductEntity::class,
            parentColumns = ["id"],
            childColumns = ["productId"],
            onDelete = ForeignKey.SET_NULL
        ),
        ForeignKey(
            entity = TransactionEntity::class,
            parentColumns = ["id"],
            childColumns = ["transactionId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index(value = ["productId"]), Index(value = ["transactionId"])]
)
data class CartItemEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val transactionId: Long? = null,
    val productId: Long? = null,
    val quantity: Int,
    val unitPrice: Double,
    @ColumnInfo(defaultValue = "''") val productName: String = "",
    @ColumnInfo(defaultValue = "''") val productNameAr: String = "",
    @ColumnInfo(defaultValue = "''") val barcode: String = "",
    @ColumnInfo(defaultValue = "''") val note: String = "",
    @ColumnInfo(defaultValue = "-1") val costPrice: Double = -1.0,
    @ColumnInfo(defaultValue = "''") val category: String = ""
)
