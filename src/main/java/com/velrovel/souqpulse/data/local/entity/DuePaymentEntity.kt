/*
 * Maps one payment made against a customer's due balance to a row of the Room table due_payments.
 */
package com.velrovel.souqpulse.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * customerId is indexed but has no foreign key, so -1 can stand for supplier repayments. timestamp
 * is in epoch milliseconds.
 */
@Entity(tableName = "due_payments", indices = [Index(value = ["customerId"])])
data class DuePaymentEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val customerId: Long,
    val amount: Double,
    val timestamp: Long,
    val cashierName: String = "",
    val note: String = "",
    @ColumnInfo(defaultValue = "0") val branchId: Long = 0
)
