/*
 * Models a held bill whose item count and total are derived from its lines.
 */
package com.velrovel.souqpulse.utils

/**
 * A bill put on hold. Held bills are kept in a small on-disk file by
 * [HeldBillStore], written via a .tmp file that then replaces the real one.
 */
data class HeldBill(
    val id: Long,
    val createdAt: Long,
    val customerId: Long?,
    val customerName: String,
    val pointsRedeemed: Int,
    val discountPercent: Boolean,
    val discountValue: Double,
    val manualSaleTime: Long,
    val lines: List<HeldLine>,
) {
    val itemCount: Int get() = lines.sumOf { it.quantity }
    val total: Double get() = lines.sumOf { it.quantity * it.unitPrice }
}
