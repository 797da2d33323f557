package com.velrovel.souqpulse.domain.model

/**
 * Stock held by one branch for one product.
 */
data class BranchStock(
    val productId: Long,
    val branchId: Long,
    val qty: Int
)
