/*
 * Finishes adding a supplier: it runs loadSupplierDetails for it on the IO dispatcher, records an
 * optional old balance, reloads the branch's purchase lists, then clears the new-supplier form and
 * leaves that supplier's company open. The form is reset only after the reload has finished.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState
import com.velrovel.souqpulse.domain.model.Purchase
import com.velrovel.souqpulse.domain.model.Supplier
import com.velrovel.souqpulse.domain.model.SupplierPayment
import com.velrovel.souqpulse.domain.model.SupplierReturn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun addSupplierAndReset(
    old: Double?,
    onAddOldBalance: (Supplier, Double, (Boolean) -> Unit) -> Unit,
    s: Supplier,
    scope: CoroutineScope,
    onlyBranch: Long?,
    history: MutableState<List<Purchase>>,
    payments: MutableState<List<SupplierPayment>>,
    returns: MutableState<List<SupplierReturn>>,
    suppliers: MutableState<List<Supplier>>,
    newCompany: MutableState<String>,
    newSeller: MutableState<String>,
    newPhone: MutableState<String>,
    newOld: MutableState<String>,
    showNewCompany: MutableState<Boolean>,
    supplierQuery: MutableState<String>,
    openSupplier: MutableState<String>,
) {
    withContext(Dispatchers.IO) { loadSupplierDetails(s) }
    // The callback is not a suspend lambda, so the second reload is launched in scope and may
    // finish after this function returns; its Boolean result is ignored.
    if (old != null) onAddOldBalance(s, old) { scope.launch { reloadPurchasesForBranch(onlyBranch, history, payments, returns, suppliers) } }
    // Reloads right away as well, so the lists are current without waiting for the balance
    // callback to fire.
    purchasesTabReload(onlyBranch, history, payments, returns, suppliers)
    newCompany.value = ""; newSeller.value = ""; newPhone.value = ""; newOld.value = ""
    showNewCompany.value = false; supplierQuery.value = ""; openSupplier.value = s.company
}
