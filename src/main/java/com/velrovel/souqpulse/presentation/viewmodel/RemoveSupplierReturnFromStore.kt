package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.domain.model.SupplierReturn
import com.velrovel.souqpulse.utils.PurchaseStore

/** Delete a supplier return from the purchase store. */
internal fun removeSupplierReturnFromStore(r: SupplierReturn): Boolean =
    PurchaseStore.deleteReturn(r.id)
