package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.domain.model.SupplierPayment
import com.velrovel.souqpulse.utils.PurchaseStore

/** Delete a supplier payment from the purchase store. */
internal fun removeSupplierPaymentFromStore(p: SupplierPayment): Boolean =
    PurchaseStore.deletePayment(p.id)
