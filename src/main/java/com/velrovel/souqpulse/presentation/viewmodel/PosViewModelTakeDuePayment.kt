/*
 * Takes money from a credit customer against what they owe. The way the money came in is kept as
 * DueBook's tag on the payment note, so the due book and the reports split it by cash, card and
 * wallet.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import androidx.lifecycle.viewModelScope
import com.velrovel.souqpulse.domain.model.DueBook
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Records [amount] paid by the customer [customerId] in [way] (DueBook.CASH, CARD or WALLET) and
 * tells [onDone] whether it was saved. DueBook spreads the payment over the customer's oldest
 * bills first.
 */
fun PosViewModel.takeDuePayment(
    customerId: Long,
    amount: Double,
    way: String,
    note: String = "",
    onDone: (Boolean) -> Unit = {},
) {
    viewModelScope.launch {
        val ok = amount > 0.0 && runCatching {
            withContext(Dispatchers.IO) {
                repository.recordDuePayment(
                    customerId = customerId,
                    amount = amount,
                    cashierName = activeStaffUser?.name.orEmpty(),
                    note = DueBook.noteWithWay(note.trim(), way),
                    branchId = _activeBranchId.value,
                )
            }
        }.onFailure { it.printStackTrace() }.isSuccess
        if (ok) {
            notify(t("Payment saved", "تم حفظ الدفعة", "পেমেন্ট সেভ হয়েছে"))
            shopSyncWake.trySend(Unit)
        } else {
            notify(t("Could not save the payment", "تعذّر حفظ الدفعة", "পেমেন্ট সেভ করা যায়নি"))
        }
        onDone(ok)
    }
}
