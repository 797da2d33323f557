/*
 * Maps the stock of one product in one branch to a row of the Room table branch_stock, keyed by
 * the pair (productId, branchId).
 */
package com.velrovel.souqpulse.data.local.entity

import androidx.room.Entity

@Entity(tableName = "branch_stock", primaryKeys = ["productId", "branchId"])
data class BranchStockEntity(
    val productId: Long,
    val branchId: Long,
    val qty: Int
)
