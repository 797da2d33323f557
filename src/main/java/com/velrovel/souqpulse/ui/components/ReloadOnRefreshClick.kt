/*
 * Suspending reload of the purchases tab that hands its branch filter and the four state holders
 * directly to purchasesTabReload, adding no logic of its own.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState

import com.velrovel.souqpulse.domain.model.Purchase
import com.velrovel.souqpulse.domain.model.Supplier
import com.velrovel.souqpulse.domain.model.SupplierPayment
import com.velrovel.souqpulse.domain.model.SupplierReturn

/**
 * Both a null onlyBranch and a real branch id go through untouched. The history, payments, returns
 * and suppliers holders are shared with the caller, not copied.
 */
internal suspend fun reloadOnRefreshClick(
    onlyBranch: Long?,
    history: MutableState<List<Purchase>>,
    payments: MutableState<List<SupplierPayment>>,
    returns: MutableState<List<SupplierReturn>>,
    suppliers: MutableState<List<Supplier>>,
) { purchasesTabReload(onlyBranch, history, payments, returns, suppliers) }
