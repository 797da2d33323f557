package com.velrovel.souqpulse.domain.model

/**
 * A repair-shop/service work order row.
 */
data class ServiceJob(
    val invoiceId: Long,
    val timestamp: String,
    val timestampMillis: Long,
    val branchId: Long,
    val service: String,
    val details: String,
    val customerId: Long?,
    val quantity: Int,
    val amount: Double,
    val isReturn: Boolean,
    val paymentMethod: String,
    val cashier: String,
    // Defaults to 0 when no cost is known.
    val cost: Double = 0.0,
    val isQuick: Boolean = false,
    // The transaction's bill total.
    val txTotal: Double = 0.0
)
