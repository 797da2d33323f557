/*
 * One product line of a held bill; note defaults to empty.
 */
package com.velrovel.souqpulse.utils

data class HeldLine(
    val productId: Long,
    val productName: String,
    val quantity: Int,
    val unitPrice: Double,
    val note: String = "",
)
