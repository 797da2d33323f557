package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.utils.HeldBillStore

/** Removes a held bill from storage, wrapping any failure in the Result. */
fun removeHeldBill(id: Long): Result<Unit> = runCatching { HeldBillStore.remove(id) }

/*
 * Deletes a held bill via HeldBillStore; any thrown exception becomes a failed Result.
 */

/** Delete a held bill. */
suspend fun PosViewModel.removeHeldBill(id: Long): Result<Unit> = runCatching {
    HeldBillStore.remove(id)
}
