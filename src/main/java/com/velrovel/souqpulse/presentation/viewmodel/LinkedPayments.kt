package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.domain.model.Purchase
import com.velrovel.souqpulse.domain.model.SupplierPayment
import com.velrovel.souqpulse.utils.PurchaseStore

/** Supplier payments linked to the given purchase's id. */
fun linkedPayments(purchase: Purchase): List<SupplierPayment> =
    PurchaseStore.payments().filter { it.purchaseId == purchase.id }
