/*
 * Suspending pass-through to purchasesTabReload that keeps the argument order and adds no
 * filtering, state changes or error handling of its own.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState
import com.velrovel.souqpulse.domain.model.Purchase
import com.velrovel.souqpulse.domain.model.Supplier
import com.velrovel.souqpulse.domain.model.SupplierPayment
import com.velrovel.souqpulse.domain.model.SupplierReturn

suspend fun reloadAfterBranch23(
    onlyBranch: Long?,
    history: MutableState<List<Purchase>>,
    payments: MutableState<List<SupplierPayment>>,
    returns: MutableState<List<SupplierReturn>>,
    suppliers: MutableState<List<Supplier>>
) {
    // Returns only when the reload call returns, and any exception from that call reaches the
    // caller directly.
    purchasesTabReload(onlyBranch, history, payments, returns, suppliers)
}
