/*
 * Suspends the caller while purchasesTabReload runs with the same branch filter and the same four
 * state holders, in their original order, and does nothing else.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState
import com.velrovel.souqpulse.domain.model.Purchase
import com.velrovel.souqpulse.domain.model.Supplier
import com.velrovel.souqpulse.domain.model.SupplierPayment
import com.velrovel.souqpulse.domain.model.SupplierReturn

suspend fun reloadAfterBranch19(
    onlyBranch: Long?,
    history: MutableState<List<Purchase>>,
    payments: MutableState<List<SupplierPayment>>,
    returns: MutableState<List<SupplierReturn>>,
    suppliers: MutableState<List<Supplier>>
) {
    // Any exception from the reload reaches the caller directly.
    purchasesTabReload(onlyBranch, history, payments, returns, suppliers)
}
