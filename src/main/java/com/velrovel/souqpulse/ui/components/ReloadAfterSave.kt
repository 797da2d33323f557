/*
 * Refreshes purchase history, supplier payments, returns and suppliers after a save.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState
import com.velrovel.souqpulse.domain.model.Purchase
import com.velrovel.souqpulse.domain.model.Supplier
import com.velrovel.souqpulse.domain.model.SupplierPayment
import com.velrovel.souqpulse.domain.model.SupplierReturn

/**
 * Post-save reload: history, payments, returns and suppliers are refreshed in one pass.
 */
internal suspend fun reloadAfterSave(
    onlyBranch: Long?,
    history: MutableState<List<Purchase>>,
    payments: MutableState<List<SupplierPayment>>,
    returns: MutableState<List<SupplierReturn>>,
    suppliers: MutableState<List<Supplier>>,
) {
    // All four states and onlyBranch, null included, pass straight to purchasesTabReload, so this does
    // exactly what purchasesTabReload does.
    purchasesTabReload(onlyBranch, history, payments, returns, suppliers)
}
