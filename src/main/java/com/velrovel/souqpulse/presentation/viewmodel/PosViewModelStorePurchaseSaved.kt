/*
 * Saves a received purchase through PurchaseStore, stamping it with the receiver, the stored
 * lines, the amount paid now and the branch before storing it.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.domain.model.Purchase
import com.velrovel.souqpulse.domain.model.PurchaseLine
import com.velrovel.souqpulse.utils.PurchaseStore

internal suspend fun storePurchaseSaved(
    purchase: Purchase, receivedBy: String, stored: List<PurchaseLine>, paidNow: Double, branchId: Long
): Purchase = PurchaseStore.add(
    purchase.copy(
        receivedBy = receivedBy,
        items = stored, paidNow = paidNow,
        branchId = branchId
    )
)
