/*
 * Delegates straight to purchasesTabReload, passing onlyBranch and the history, payments, returns
 * and suppliers states through untouched, so its effect is exactly that call's.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState
import com.velrovel.souqpulse.domain.model.Purchase
import com.velrovel.souqpulse.domain.model.Supplier
import com.velrovel.souqpulse.domain.model.SupplierPayment
import com.velrovel.souqpulse.domain.model.SupplierReturn

suspend fun reloadAfterBranch22(
    onlyBranch: Long?,
    history: MutableState<List<Purchase>>,
    payments: MutableState<List<SupplierPayment>>,
    returns: MutableState<List<SupplierReturn>>,
    suppliers: MutableState<List<Supplier>>
) {
    // A null onlyBranch is forwarded without any check.
    purchasesTabReload(onlyBranch, history, payments, returns, suppliers)
}
