/*
 * Holds one transfer document between two branches with its lines; totals are recomputed from the
 * lines on each read.
 */
package com.velrovel.souqpulse.domain.model

import java.util.Locale

/** A transfer of stock from one branch to another — one document, many lines. */
data class BranchTransfer(
    val id: Long = 0,
    val timestamp: String = "",
    val fromBranch: Long,
    val toBranch: Long,
    val items: List<TransferLine> = emptyList(),
    val by: String = "",
    val note: String = ""
) {
    /**
     * Locale.US keeps ASCII digits; id 42 prints "TRF #00042".
     */
    val number get() = "TRF #%05d".format(Locale.US, id)
    val totalQuantity: Int get() = items.sumOf { it.quantity }
    /**
     * An empty items list gives 0.0.
     */
    val totalCost: Double get() = items.sumOf { it.unitCost * it.quantity }
}
