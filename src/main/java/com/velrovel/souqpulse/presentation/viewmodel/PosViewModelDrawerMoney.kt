/*
 * Money put into or taken out of the drawer outside a sale: an expense of a chosen type and an
 * owner's cash withdrawal are stored as payouts (their reason encoded by Expenses), a cash in as a
 * payment on DueBook.CASH_IN_ID. A cash withdrawal or cash in then opens the drawer. drawerMoney
 * gives the day's figures the reports derive from the same rows.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import androidx.lifecycle.viewModelScope
import com.velrovel.souqpulse.domain.model.DueBook
import com.velrovel.souqpulse.domain.model.Expenses
import com.velrovel.souqpulse.domain.model.PeriodMoney
import com.velrovel.souqpulse.domain.model.Transaction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Who writes the entry: the signed-in staff member, else the shop's cashier name. */
private fun PosViewModel.drawerStaff(): String =
    activeStaffUser?.name?.takeIf { it.isNotBlank() } ?: _settings.value.cashierName

/** A blank, zero or negative amount is refused with a notice. */
private fun PosViewModel.drawerAmountOk(amount: Double): Boolean {
    if (amount.isNaN() || amount <= 0.0) {
        notify(t("Enter an amount above zero", "أدخل مبلغاً أكبر من صفر", "শূন্যের বেশি টাকা লিখুন"))
        return false
    }
    return true
}

/** Records an expense of [type] with [note]; [atMs] back-dates it (null = now). */
fun PosViewModel.recordExpense(type: String, note: String, amount: Double, atMs: Long? = null, onDone: (Boolean) -> Unit = {}) {
    if (!drawerAmountOk(amount)) { onDone(false); return }
    viewModelScope.launch {
        val ok = runCatching {
            withContext(Dispatchers.IO) {
                repository.recordPayout(amount, Expenses.reason(type, note), drawerStaff(), _activeBranchId.value, timestampMillis = atMs ?: 0L)
            }
        }.onFailure { it.printStackTrace() }.isSuccess
        if (!ok) notify(t("Could not save", "تعذّر الحفظ", "সেভ করা যায়নি"))
        onDone(ok)
    }
}

/** Records cash taken out of the drawer by the owner and opens the drawer. */
fun PosViewModel.recordCashOut(amount: Double, note: String, atMs: Long? = null, onDone: (Boolean) -> Unit = {}) {
    if (!drawerAmountOk(amount)) { onDone(false); return }
    viewModelScope.launch {
        val ok = runCatching {
            withContext(Dispatchers.IO) {
                repository.recordPayout(amount, Expenses.reason(Expenses.OWNER, note), drawerStaff(), _activeBranchId.value, timestampMillis = atMs ?: 0L)
            }
        }.onFailure { it.printStackTrace() }.isSuccess
        if (ok) openDrawerAfterCash() else notify(t("Could not save", "تعذّر الحفظ", "সেভ করা যায়নি"))
        onDone(ok)
    }
}

/** Records cash put into the drawer (not a sale) and opens the drawer. */
fun PosViewModel.recordCashIn(amount: Double, note: String, atMs: Long? = null, onDone: (Boolean) -> Unit = {}) {
    if (!drawerAmountOk(amount)) { onDone(false); return }
    viewModelScope.launch {
        val text = "Cash in" + note.trim().let { if (it.isNotEmpty()) " · $it" else "" }
        val ok = runCatching {
            withContext(Dispatchers.IO) {
                repository.recordDuePayment(DueBook.CASH_IN_ID, amount, drawerStaff(), text, _activeBranchId.value, atMs ?: 0L)
            }
        }.onFailure { it.printStackTrace() }.isSuccess
        if (ok) openDrawerAfterCash() else notify(t("Could not save", "تعذّر الحفظ", "সেভ করা যায়নি"))
        onDone(ok)
    }
}

/** Deletes an expense or withdrawal payout; supplier payouts are not removed here. */
fun PosViewModel.cancelExpense(tx: Transaction, onDone: (Boolean) -> Unit = {}) {
    if (!Expenses.editable(tx)) { onDone(false); return }
    viewModelScope.launch {
        val ok = withContext(Dispatchers.IO) {
            repository.changePayoutAt(tx.id, tx.remoteRef, 0.0, tx.paymentMethod.removePrefix("PAYOUT:").trim())
        }
        if (!ok) notify(t("Could not save", "تعذّر الحفظ", "সেভ করা যায়নি"))
        onDone(ok)
    }
}

private suspend fun PosViewModel.openDrawerAfterCash() {
    val (ok, msg) = withContext(Dispatchers.IO) { runCatching { kickCashDrawer(_settings.value) }.getOrElse { false to (it.message ?: "") } }
    if (!ok && msg.isNotBlank()) notify(t("Cash drawer", "درج النقود", "ক্যাশ ড্রয়ার") + ": " + msg)
}

/** The drawer figures of the business day around [atMs], for [branchId] (null = every branch). */
fun PosViewModel.drawerMoney(atMs: Long = System.currentTimeMillis(), branchId: Long? = null): PeriodMoney {
    val from = startOfDay(atMs)
    val to = endOfDay(atMs)
    val txs = _transactions.value.filter { it.timestampMillis in from..to && (branchId == null || it.branchId == branchId) }
    return DueBook.periodMoney(txs, _duePayments.value, from, branchId, to)
}
