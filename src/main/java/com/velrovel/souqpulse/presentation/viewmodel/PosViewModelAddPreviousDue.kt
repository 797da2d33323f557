/*
 * Writes a balance a customer owed from before (not from a bill in this program) into the due
 * ledger, in DueBook's opening form: a negative payment whose note starts with DueBook.OPENING.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import androidx.lifecycle.viewModelScope
import com.velrovel.souqpulse.domain.model.DueBook
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Adds [amount] owed from before to the customer [customerId] and tells [onDone] whether it was saved. */
fun PosViewModel.addPreviousDue(customerId: Long, amount: Double, note: String = "", onDone: (Boolean) -> Unit = {}) {
    viewModelScope.launch {
        val ok = amount > 0.0 && runCatching {
            withContext(Dispatchers.IO) {
                repository.recordDuePayment(
                    customerId = customerId,
                    amount = -amount,
                    cashierName = activeStaffUser?.name.orEmpty(),
                    note = DueBook.openingNote(note),
                    branchId = _activeBranchId.value,
                )
            }
        }.onFailure { it.printStackTrace() }.isSuccess
        if (ok) shopSyncWake.trySend(Unit)
        else notify(t("Could not save the balance", "تعذّر حفظ الرصيد", "ব্যালেন্স সেভ করা যায়নি"))
        onDone(ok)
    }
}
