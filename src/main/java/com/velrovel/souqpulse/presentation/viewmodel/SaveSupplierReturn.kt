package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.domain.model.PurchaseLine
import com.velrovel.souqpulse.domain.model.SupplierReturn
import com.velrovel.souqpulse.utils.PurchaseStore

/** Persist a return against a supplier. */
suspend fun PosViewModel.saveSupplierReturn(
    ret: SupplierReturn,
    withIds: ArrayList<PurchaseLine>,
    by: String,
    branch: Long,
): SupplierReturn = PurchaseStore.addReturn(
    ret.copy(
        supplierCompany = ret.supplierCompany.trim(),
        items = withIds,
        note = ret.note.trim(),
        by = by,
        branchId = branch,
    )
)
