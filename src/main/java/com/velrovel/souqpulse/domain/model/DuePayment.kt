/*
 * Holds one due payment for a customer; unset fields default to zero or empty text.
 */
package com.velrovel.souqpulse.domain.model

data class DuePayment(
    val id: Long = 0L,
    val customerId: Long,
    val amount: Double,
    val timestamp: String,
    val cashierName: String = "",
    val note: String = "",
    val timestampMillis: Long = 0L,
    val branchId: Long = 0L
)
