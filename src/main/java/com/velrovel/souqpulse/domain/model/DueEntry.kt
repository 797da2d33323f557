package com.velrovel.souqpulse.domain.model

//for due and amount paid history list
data class DueEntry(
    val timestamp: String,
    val amount: Double,
    val isPayment: Boolean,
    val transactionId: Long?,
    val note: String,

    val left: Double? = null
)
