/*
 * Suspending entry point that refreshes the purchases tab by delegating straight to
 * purchasesTabReload with the same branch filter and state holders.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState

import com.velrovel.souqpulse.domain.model.Purchase
import com.velrovel.souqpulse.domain.model.Supplier
import com.velrovel.souqpulse.domain.model.SupplierPayment
import com.velrovel.souqpulse.domain.model.SupplierReturn

/**
 * onlyBranch passes through unchanged, including null. The four MutableState holders are passed
 * themselves rather than their values, so the callee can update them in place.
 */
internal suspend fun reloadPurchasesTab(
    onlyBranch: Long?,
    history: MutableState<List<Purchase>>,
    payments: MutableState<List<SupplierPayment>>,
    returns: MutableState<List<SupplierReturn>>,
    suppliers: MutableState<List<Supplier>>,
) { purchasesTabReload(onlyBranch, history, payments, returns, suppliers) }
