/*
 * Refunds lines of a past sale the way the cashier picked in the return dialog: cash from the
 * drawer, card, mobile wallet, off the customer's due, or a RefundMix of them. processReturn records
 * the return; its payment way is then set to [method] when that differs, and the drawer opens when
 * cash goes out.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import androidx.lifecycle.viewModelScope
import com.velrovel.souqpulse.domain.model.CartItem
import com.velrovel.souqpulse.domain.model.RefundMix
import com.velrovel.souqpulse.domain.model.Transaction
import com.velrovel.souqpulse.utils.ReceiptData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Returns [returned] of [original], refunded as [method]; [onDone] gets the return's receipt, or null on failure. */
fun PosViewModel.processReturnAs(
    original: Transaction,
    returned: List<Pair<CartItem, Int>>,
    method: String,
    reason: String,
    onDone: (ReceiptData?) -> Unit,
) {
    processReturn(original, returned, false, reason) { receipt ->
        if (receipt == null) {
            onDone(null)
            return@processReturn
        }
        viewModelScope.launch {
            val recorded = if (receipt.paymentMethod == method ||
                withContext(Dispatchers.IO) { repository.changeReturnMethod(receipt.transactionId, method) }
            ) method else receipt.paymentMethod
            if (RefundMix.parts(recorded, receipt.totalAmount).cash > 0.0005) {
                val s = settings.value
                withContext(Dispatchers.IO) { runCatching { openCashDrawerFor(s) } }
            }
            onDone(receipt.copy(paymentMethod = recorded))
        }
    }
}
