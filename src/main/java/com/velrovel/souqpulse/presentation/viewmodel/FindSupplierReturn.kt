package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.domain.model.SupplierReturn
import com.velrovel.souqpulse.utils.PurchaseStore

/** The supplier return with this id, or null. */
internal fun findSupplierReturn(id: Long): SupplierReturn? =
    PurchaseStore.returns().firstOrNull { it.id == id }
