/*
 * Deletes a held bill via HeldBillStore; any thrown exception becomes a failed Result.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.utils.HeldBillStore

/** Delete a held bill. */
suspend fun PosViewModel.removeHeldBill(id: Long): Result<Unit> = runCatching {
    HeldBillStore.remove(id)
}
