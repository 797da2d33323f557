package com.velrovel.souqpulse.utils

// One recorded stock change for a product.
data class StockUpdate(
    val id: Long,
    val atMs: Long,
    val productId: Long,
    val barcode: String,
    val name: String,
    val delta: Int,          // after - before
    val before: Int,
    val after: Int,
    val source: String,
    val by: String = ""
)
