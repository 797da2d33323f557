package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.domain.model.Purchase
import com.velrovel.souqpulse.domain.model.SupplierReturn
import com.velrovel.souqpulse.utils.PurchaseStore

/** Supplier returns linked to the given purchase's id. */
fun linkedReturns(purchase: Purchase): List<SupplierReturn> =
    PurchaseStore.returns().filter { it.purchaseId == purchase.id }
