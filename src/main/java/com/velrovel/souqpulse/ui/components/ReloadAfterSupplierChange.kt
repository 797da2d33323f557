/*
 * Suspending wrapper that forwards the branch filter and the four state holders to
 * purchasesTabReload unchanged and in the same order, adding no work of its own.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState
import com.velrovel.souqpulse.domain.model.Purchase
import com.velrovel.souqpulse.domain.model.Supplier
import com.velrovel.souqpulse.domain.model.SupplierPayment
import com.velrovel.souqpulse.domain.model.SupplierReturn

suspend fun reloadAfterSupplierChange(
    onlyBranch: Long?,
    history: MutableState<List<Purchase>>,
    payments: MutableState<List<SupplierPayment>>,
    returns: MutableState<List<SupplierReturn>>,
    suppliers: MutableState<List<Supplier>>
) {
    // A null onlyBranch is passed through as is.
    purchasesTabReload(onlyBranch, history, payments, returns, suppliers)
}
