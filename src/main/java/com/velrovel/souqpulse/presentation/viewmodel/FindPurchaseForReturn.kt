package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.domain.model.Purchase
import com.velrovel.souqpulse.domain.model.SupplierReturn
import com.velrovel.souqpulse.utils.PurchaseStore

/** Resolve the originating purchase for a supplier return. */
suspend fun PosViewModel.findPurchaseForReturn(ret: SupplierReturn): Purchase? =
    ret.purchaseId.takeIf { it > 0L }?.let { PurchaseStore.find(it) }
