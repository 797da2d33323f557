package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState
import com.velrovel.souqpulse.domain.model.Purchase
import com.velrovel.souqpulse.domain.model.SupplierPayment
import com.velrovel.souqpulse.domain.model.SupplierReturn
import com.velrovel.souqpulse.domain.model.Supplier

/** Re-reads purchase-related lists for the given branch (used after an old supplier balance is added). */
internal suspend fun reloadPurchasesForBranch(
    onlyBranch: Long?,
    history: MutableState<List<Purchase>>,
    payments: MutableState<List<SupplierPayment>>,
    returns: MutableState<List<SupplierReturn>>,
    suppliers: MutableState<List<Supplier>>,
) = purchasesTabReload(onlyBranch, history, payments, returns, suppliers)
