/*
 * Suspending reload of the purchases tab whose whole body is one call to purchasesTabReload with
 * the same arguments it receives.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState

import com.velrovel.souqpulse.domain.model.Purchase
import com.velrovel.souqpulse.domain.model.Supplier
import com.velrovel.souqpulse.domain.model.SupplierPayment
import com.velrovel.souqpulse.domain.model.SupplierReturn

/**
 * The caller must be in a coroutine because both this function and purchasesTabReload suspend.
 * Results reach the caller only through the passed MutableState holders.
 */
internal suspend fun reloadAfterPurchaseDelete(
    onlyBranch: Long?,
    history: MutableState<List<Purchase>>,
    payments: MutableState<List<SupplierPayment>>,
    returns: MutableState<List<SupplierReturn>>,
    suppliers: MutableState<List<Supplier>>,
) { purchasesTabReload(onlyBranch, history, payments, returns, suppliers) }
