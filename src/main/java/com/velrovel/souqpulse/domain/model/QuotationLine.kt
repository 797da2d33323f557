package com.velrovel.souqpulse.domain.model

/** One quotation line. */
data class QuotationLine(
    val productId: Long = 0,
    val barcode: String,
    val name: String,
    val quantity: Int,
    val unitPrice: Double
) {
    // Rounded to 3 decimals to drop floating-point drift like 39.959999999999994.
    val lineTotal: Double get() = Math.round(unitPrice * quantity * 1000) / 1000.0
}
