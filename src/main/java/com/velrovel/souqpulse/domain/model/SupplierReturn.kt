/*
 * Holds one return of goods to a supplier and derives a padded display number, the summed quantity
 * and a money total from its purchase lines.
 */
package com.velrovel.souqpulse.domain.model

import java.util.Locale

data class SupplierReturn(
    val id: Long = 0,
    val timestamp: String = "",
    val supplierCompany: String,
    val purchaseId: Long = 0,
    val items: List<PurchaseLine> = emptyList(),
    val note: String = "",
    val by: String = "",
    val branchId: Long = 0
) {
    /** Display style: "RET #00012" */
    val number: String get() = String.format(Locale.US, "RET #%05d", id)
    val totalQuantity: Int get() = items.sumOf { it.quantity }
    /**
     * Rounds to three decimals: a summed 12.34567 becomes 12346 thousandths, so 12.346.
     */
    val total: Double get() = Math.round(items.sumOf { it.lineTotal } * 1000) / 1000.0
}
