/*
 * Maps one completed sale to a row of the Room table transactions, recording amounts, payment,
 * loyalty points, cash handling, cashier and branch.
 */
package com.velrovel.souqpulse.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * No foreign keys are declared, so nothing ties customerId, branchId or returnOfId to other
 * tables; customerId stays null when absent, while the others default to 0.
 */
@Entity(tableName = "transactions")
data class TransactionEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val timestamp: Long,
    val subtotal: Double,
    val vatAmount: Double,
    val totalAmount: Double,
    val paymentMethod: String,
    val customerId: Long? = null,
    @ColumnInfo(defaultValue = "0") val pointsRedeemed: Int = 0,
    @ColumnInfo(defaultValue = "0") val pointsEarned: Int = 0,
    @ColumnInfo(defaultValue = "0") val discountAmount: Double = 0.0,
    @ColumnInfo(defaultValue = "0") val tenderedAmount: Double = 0.0,
    @ColumnInfo(defaultValue = "0") val changeDue: Double = 0.0,
    @ColumnInfo(defaultValue = "''") val cashierName: String = "",
    @ColumnInfo(defaultValue = "0") val branchId: Long = 0,
    @ColumnInfo(defaultValue = "0") val returnOfId: Long = 0,
    @ColumnInfo(defaultValue = "''") val remoteRef: String = ""
)
