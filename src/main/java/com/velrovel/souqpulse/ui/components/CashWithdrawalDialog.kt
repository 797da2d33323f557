/*
 * Routes a verified cash withdrawal dialog entry to exactly one callback: expense mode wins first,
 * then cash-in, otherwise payout. Each callback gets the same amount, note and optional time. The
 * caller's Compose states for the busy flag and error text are written here.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState
import com.velrovel.souqpulse.utils.AuthManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Checks the admin PIN off the main thread, then confirms the entry or shows the wrong-PIN message.
internal suspend fun cashWithdrawalConfirm(
    wrongPin: String,
    pin: String,
    checking: MutableState<Boolean>,
    expenseMode: Boolean,
    onConfirmExpense: (Double, String, Long?) -> Unit,
    amt: Double,
    note: String,
    atMs: Long?,
    inMode: Boolean,
    onConfirmCashIn: (Double, String, Long?) -> Unit,
    onConfirmPayout: (Double, String, Long?) -> Unit,
    src: String,
    type: MutableState<String>,
    errorMessage: MutableState<String>
) {
    val ok = withContext(Dispatchers.Default) { AuthManager.verifyAdminPin(pin) }
    // Cleared before branching, so the busy flag resets whether the PIN matched or not.
    checking.value = false
    if (ok) {
        if (expenseMode) onConfirmExpense(amt, note, atMs)
        else if (inMode) onConfirmCashIn(amt, note, atMs)
        else onConfirmPayout(amt, note, atMs)
    } else errorMessage.value = wrongPin
}
