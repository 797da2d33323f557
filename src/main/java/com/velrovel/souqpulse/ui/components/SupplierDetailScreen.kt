/*
 * One supplier's screen inside the purchases tab: what was bought, paid and returned and what is
 * still owed, the bills (open ones first), paying the supplier (one bill or the whole debt), an
 * old balance, returning goods, editing the company, the statement PDF and the dated history.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velrovel.souqpulse.domain.model.Purchase
import com.velrovel.souqpulse.domain.model.Supplier
import com.velrovel.souqpulse.domain.model.SupplierBook
import com.velrovel.souqpulse.domain.model.SupplierPayment
import com.velrovel.souqpulse.domain.model.SupplierReturn
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel
import com.velrovel.souqpulse.utils.CurrencyUtils
import com.velrovel.souqpulse.utils.tr

/**
 * Rebuilds every figure from the history, payments and returns lists on each recomposition. The
 * lists are passed in whole and filtered here to this company. Every action takes a completion
 * flag, and only on success does it call reload.
 */
@Composable
internal fun SupplierDetail(
    vm: PosViewModel,
    company: String,
    supplier: Supplier?,
    history: List<Purchase>,
    payments: List<SupplierPayment>,
    returns: List<SupplierReturn>,
    money: (Double) -> String,
    onHeaderActions: (Any?) -> Any?,
    onOpenBill: (Purchase) -> Unit,
    onRenamed: (String) -> Unit,
    onClosed: () -> Unit,
    reload: () -> Unit,
) {
    // Each action object is keyed on vm, so it is recreated only when a different view model is
    // passed.
    val paySupplier = remember(vm) { PaySupplierReference(vm) }
    val addOldBalance = remember(vm) { AddOldBalanceReference(vm) }
    val returnToSupplier = remember(vm) { ReturnToSupplierReference(vm) }
    val renameSupplier = remember(vm) { RenameSupplierReference(vm) }
    val deleteEntry = remember(vm) { DeleteSupplierEntryReference(vm) }
    val clearHistory = remember(vm) { ClearPaidSupplierHistoryReference(vm) }
    val deleteCompany = remember(vm) { DeleteSettledCompanyReference(vm) }
    val openStatement = remember(vm) { OpenSupplierStatementReference(vm) }

    // Records are matched by SupplierBook.key of the company, not by the raw string, so this list
    // and the bills agree on which rows belong here.
    val key = SupplierBook.key(company)
    val mine = history.filter { SupplierBook.key(it.supplierCompany) == key }
    val myPays = payments.filter { SupplierBook.key(it.supplierCompany) == key }
    val myRets = returns.filter { SupplierBook.key(it.supplierCompany) == key }
    val bills = SupplierBook.bills(company, mine, myPays, myRets)
    // Only the first account is used. With no records at all it is null, and bought, paid and
    // returned fall back to 0.0.
    val account = SupplierBook.accounts(mine, myPays, myRets).firstOrNull()
    val summary = SupplierSummary(
        bills = bills.size, bought = account?.bought ?: 0.0, paid = account?.paid ?: 0.0,
        returned = account?.returned ?: 0.0, owedAll = SupplierBook.balance(company, mine, myPays, myRets),
    )
    val entries = SupplierBook.history(company, mine, myPays, myRets)
    val details = supplier ?: Supplier(company, mine.firstOrNull()?.sellerName.orEmpty(), mine.firstOrNull()?.sellerPhone.orEmpty())

    // Keyed on company, so opening another supplier clears the typed amount and note, the
    // paid-from choice and the selected bill.
    val amount = remember(company) { mutableStateOf("") }
    val payNote = remember(company) { mutableStateOf("") }
    val paidFrom = remember(company) { mutableStateOf(SupplierBook.FROM_CASH) }
    // 0L means the payment goes against the whole debt. Any other value is the id of one bill.
    val billId = remember(company) { mutableStateOf(0L) }
    val oldBalance = remember(company) { mutableStateOf("") }
    // The return and edit dialogs and the busy flag are not keyed on company, so they survive a
    // switch to another supplier.
    val showReturn = remember { mutableStateOf(false) }
    val showEdit = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    // Filters keystrokes only. An empty string passes, so the field can be cleared, and repeated
    // separators are still let through, which is why the value is parsed again at submit.
    val isAmount: (String) -> Boolean = { v -> v.all { it.isDigit() || it == '.' || it == ',' } }

    // Re-runs when company changes, so the Statement PDF button always opens the supplier now
    // shown.
    DisposableEffect(company) {
        onHeaderActions(@Composable {
            OutlinedButton(onClick = { openStatement(company) }) { Text(tr("Statement PDF", "كشف حساب PDF", "স্টেটমেন্ট PDF")) }
        })
        SupplierDetailDispose(onHeaderActions)
    }

    LazyColumn(Modifier.fillMaxWidth()) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = onClosed) { Text("←") }
                Column(Modifier.weight(1f)) {
                    Text(company, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Text(listOf(details.sellerName, details.phone).filter { it.isNotBlank() }.joinToString(" · "),
                        style = MaterialTheme.typography.bodySmall)
                }
                OutlinedButton(onClick = { showEdit.value = true }) { Text(tr("Edit", "تعديل", "সম্পাদনা")) }
                OutlinedButton(onClick = { showReturn.value = true }, enabled = bills.isNotEmpty()) {
                    Text(tr("Return to supplier", "إرجاع للمورد", "সরবরাহকারীকে ফেরত"))
                }
            }
            Card(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                    SummaryCell(tr("Bills", "الفواتير", "বিল"), summary.bills.toString())
                    SummaryCell(tr("Bought", "المشتريات", "কেনা"), money(summary.bought))
                    SummaryCell(tr("Paid", "المدفوع", "পরিশোধ"), money(summary.paid))
                    SummaryCell(tr("Returned", "المرتجع", "ফেরত"), money(summary.returned))
                    // Owed turns red only above half a thousandth. For example, 0.0004 still
                    // counts as settled and shows green.
                    SummaryCell(tr("Owed", "المستحق", "পাওনা"), money(summary.owedAll), if (summary.owedAll > 0.0005) BadRed else DueGreen)
                }
            }
            // Paying: the whole debt, or one bill chosen below.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(amount.value, { if (isAmount(it)) amount.value = it }, Modifier.width(140.dp), singleLine = true,
                    label = { Text(tr("Pay amount", "مبلغ الدفع", "পরিশোধের পরিমাণ")) })
                OutlinedTextField(payNote.value, { payNote.value = it }, Modifier.weight(1f), singleLine = true,
                    label = { Text(tr("Note", "ملاحظة", "নোট")) })
                PaidFromChips(paidFrom.value) { paidFrom.value = it }
                // busy disables the button from submit until the callback returns, so a double tap
                // cannot send two payments.
                Button(enabled = !busy.value, onClick = {
                    val v = CurrencyUtils.parseAmount(amount.value)
                    if (v == null || v <= 0.0) {
                        vm.notify(vm.t("Type the amount", "اكتب المبلغ", "পরিমাণ লিখুন")); return@Button
                    }
                    busy.value = true
                    paySupplier(company, v, paidFrom.value, payNote.value, billId.value) { ok ->
                        busy.value = false
                        // After success the form resets to whole-debt mode. On failure the entry
                        // stays so it can be retried.
                        if (ok) { amount.value = ""; payNote.value = ""; billId.value = 0L; reload() }
                    }
                }) {
                    // The label names the chosen bill's number. If that bill is no longer in the
                    // list, the number part is empty.
                    Text(if (billId.value == 0L) tr("Pay", "ادفع", "পরিশোধ")
                        else tr("Pay bill", "ادفع الفاتورة", "বিল পরিশোধ") + " " + bills.firstOrNull { it.purchase.id == billId.value }?.purchase?.number.orEmpty())
                }
                // Lets the cashier drop the bill choice without clearing the typed amount.
                if (billId.value != 0L) TextButton(onClick = { billId.value = 0L }) { Text(tr("Whole debt", "كامل الدين", "পুরো বাকি")) }
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Shares the keystroke filter with the pay amount field.
                OutlinedTextField(oldBalance.value, { if (isAmount(it)) oldBalance.value = it }, Modifier.width(160.dp), singleLine = true,
                    label = { Text(tr("Old balance", "رصيد قديم", "আগের বাকি")) })
                OutlinedButton(onClick = {
                    val v = CurrencyUtils.parseAmount(oldBalance.value)?.takeIf { it > 0.0005 } ?: return@OutlinedButton
                    addOldBalance(details, v) { ok -> if (ok) { oldBalance.value = ""; reload() } }
                }) { Text(tr("Add old balance", "إضافة رصيد قديم", "আগের বাকি যোগ")) }
                Spacer(Modifier.weight(1f))
                // Clearing history and deleting the company are offered only when the company owes
                // at most half a thousandth.
                if (summary.owedAll <= 0.0005) {
                    TextButton(onClick = { clearHistory(company) { ok -> if (ok) reload() } }) {
                        Text(tr("Clear paid history", "مسح السجل المسدد", "পরিশোধিত ইতিহাস মুছুন"))
                    }
                    // The screen closes before reload, so it does not stay on a company that was
                    // just deleted.
                    TextButton(onClick = { deleteCompany(company) { ok -> if (ok) { onClosed(); reload() } } }) {
                        Text(tr("Delete company", "حذف الشركة", "কোম্পানি মুছুন"), color = BadRed)
                    }
                }
            }
            Spacer(Modifier.padding(4.dp))
            Text(tr("Bills", "الفواتير", "বিল"), fontWeight = FontWeight.Bold)
        }
        // Open bills come first, then newer timestamps within each group. The "bill" prefix keeps
        // item keys apart from other items in this list.
        items(bills.sortedWith(OpenBillsFirst().then(SupplierBillTimestampDescending())), key = { "bill" + it.purchase.id }) { b ->
            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Column(Modifier.weight(1f)) {
                    Text("${b.purchase.number} · ${b.purchase.timestamp}", fontWeight = FontWeight.SemiBold)
                    Text(tr("Total", "الإجمالي", "মোট") + " ${money(b.total)} · " + tr("paid", "مدفوع", "পরিশোধ") + " ${money(b.paid)}" +
                        (if (b.returned > 0.0005) " · " + tr("returned", "مرتجع", "ফেরত") + " ${money(b.returned)}" else ""),
                        style = MaterialTheme.typography.bodySmall)
                }
                // Open bills show what is left in red. Settled ones show a green Paid.
                if (b.isOpen) Text(tr("Left", "المتبقي", "বাকি") + " " + money(b.left), color = BadRed, fontWeight = FontWeight.Bold)
                else Text(tr("Paid", "مدفوع", "পরিশোধিত"), color = DueGreen)
                TextButton(onClick = { onOpenBill(b.purchase) }) { Text("PDF") }
                // Tapping the chip selects the bill and overwrites the amount with that bill's
                // remaining balance, so paying it exactly needs no typing.
                if (b.isOpen) FilterChip(selected = billId.value == b.purchase.id,
                    onClick = { billId.value = b.purchase.id; amount.value = plain(b.left) },
                    label = { Text(tr("Pay this", "ادفع هذه", "এটি পরিশোধ")) })
            }
            HorizontalDivider()
        }
        item {
            Spacer(Modifier.padding(4.dp))
            Text(tr("History", "السجل", "ইতিহাস"), fontWeight = FontWeight.Bold)
        }
        // These rows have no item key, so Compose tracks them by position.
        items(entries) { e ->
            Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(e.timestamp, Modifier.width(170.dp), style = MaterialTheme.typography.bodySmall)
                Text(
                    when {
                        e.isReturn -> tr("Return", "مرتجع", "ফেরত")
                        e.isPayment -> tr("Payment", "دفعة", "পরিশোধ")
                        else -> tr("Bill", "فاتورة", "বিল")
                    },
                    Modifier.width(90.dp), fontWeight = FontWeight.SemiBold
                )
                Text(e.note, Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                // Payments show a minus and green. Bills and returns show a plus and red.
                Text((if (e.isPayment) "− " else "+ ") + money(e.amount), color = if (e.isPayment) DueGreen else BadRed)
                // The return id is preferred, then the payment id. Rows with neither, such as
                // bills, get no Delete button.
                val entryId = e.returnId ?: e.paymentId
                if (entryId != null) {
                    // The kind string follows isReturn, so an entry carrying a payment id but
                    // marked as a return is sent as "return".
                    TextButton(onClick = { deleteEntry(if (e.isReturn) "return" else "payment", entryId) { ok -> if (ok) reload() } }) {
                        Text(tr("Delete", "حذف", "মুছুন"), color = BadRed)
                    }
                }
            }
        }
    }

    // On failure the dialog stays open, so the return can be corrected or retried.
    if (showReturn.value) {
        ReturnToSupplierDialog(
            company = company, bills = bills, returns = myRets, money = money,
            onConfirm = { r -> returnToSupplier(r) { ok -> if (ok) { showReturn.value = false; reload() } } },
            onDismiss = { showReturn.value = false },
        )
    }
    // The dialog closes at once, before the rename result is known. On success onRenamed gets the
    // trimmed name. The new company then resets the company-keyed fields above.
    if (showEdit.value) {
        EditCompanyDialog(
            current = details,
            onSave = { to ->
                showEdit.value = false
                renameSupplier(company, to) { ok -> if (ok) { onRenamed(to.company.trim()); reload() } }
            },
            onDismiss = { showEdit.value = false },
        )
    }
}

/**
 * With no colour passed, the value uses the default text colour. Owed passes red or green.
 */
@Composable
private fun SummaryCell(label: String, value: String, color: androidx.compose.ui.graphics.Color = androidx.compose.ui.graphics.Color.Unspecified) {
    Column {
        Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.outline)
        Text(value, fontWeight = FontWeight.Bold, color = color)
    }
}
