package com.velrovel.souqpulse.domain.model

/** One line of a transfer. */
data class TransferLine(
    val productId: Long,
    val barcode: String,
    val name: String,
    val quantity: Int,
    val unitCost: Double = 0.0,
)
