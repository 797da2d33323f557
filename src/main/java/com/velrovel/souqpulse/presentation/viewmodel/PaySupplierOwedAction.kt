/*
 * Both branches read the same store inputs inside PurchaseStore.run: purchases through getAll, and
 * payments and returns through calls.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.domain.model.SupplierBook
import com.velrovel.souqpulse.utils.PurchaseStore

/**
 * Amount still owed to the supplier, computed from purchases,
 * payments and returns:
 *  - **per-bill** (`purchaseId != 0`) → that bill's remaining amount, or 0 if not found
 *  - **per-supplier** (`purchaseId == 0`) → the supplier's balance
 */
internal class PaySupplierOwedAction(
    private val purchaseId: Long,
    private val company: String
) {
    operator fun invoke(): Double = PurchaseStore.run {
        if (purchaseId != 0L)
            // Example: for purchaseId 42, the first bill whose purchase id equals 42 supplies
            // left. If several bills match, only the first counts.
            SupplierBook.bills(company, getAll(), payments(), returns())
                .firstOrNull { it.purchase.id == purchaseId }?.left ?: 0.0
        else
            SupplierBook.balance(company, getAll(), payments(), returns()).toDouble()
    }
}
