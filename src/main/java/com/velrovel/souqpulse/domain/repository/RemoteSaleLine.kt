package com.velrovel.souqpulse.domain.repository

import androidx.compose.runtime.internal.StabilityInferred

/**
 * One sale line sent to the backend, with the cart line's [note].
 */
@StabilityInferred(parameters = 1)
data class RemoteSaleLine(
    val productId: Long?,
    val name: String,
    val barcode: String,
    val quantity: Int,
    val unitPrice: Double,
    val note: String = "",
)
