package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.domain.model.SupplierPayment
import com.velrovel.souqpulse.utils.PurchaseStore

/** The supplier payment with this id, or null. */
internal fun findSupplierPayment(id: Long): SupplierPayment? =
    PurchaseStore.payments().firstOrNull { it.id == id }
