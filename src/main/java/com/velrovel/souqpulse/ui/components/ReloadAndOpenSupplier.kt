/*
 * Refreshes the purchase-tab lists through purchasesTabReload, then marks one supplier as open by
 * storing its company name in openSupplier.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState
import com.velrovel.souqpulse.domain.model.Purchase
import com.velrovel.souqpulse.domain.model.Supplier
import com.velrovel.souqpulse.domain.model.SupplierPayment
import com.velrovel.souqpulse.domain.model.SupplierReturn

suspend fun reloadAndOpenSupplier(
    s: Supplier,
    onlyBranch: Long?,
    history: MutableState<List<Purchase>>,
    payments: MutableState<List<SupplierPayment>>,
    returns: MutableState<List<SupplierReturn>>,
    suppliers: MutableState<List<Supplier>>,
    openSupplier: MutableState<String?>
) {
    purchasesTabReload(onlyBranch, history, payments, returns, suppliers)
    // Runs only after the reload call returns, so if that call throws, openSupplier keeps its old
    // value.
    openSupplier.value = s.company
}
