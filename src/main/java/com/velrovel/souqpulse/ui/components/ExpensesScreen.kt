/*
 * The expenses list (ExpensesTab: the period's expenses and withdrawals, searchable, with "Add
 * expense") and the cash in/out area (CashDrawerScreen: today's drawer figures, its cash moves as
 * CashLines, and the cash in / cash out / expense entries of CashWithdrawalDialog).
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velrovel.souqpulse.domain.model.DueBook
import com.velrovel.souqpulse.domain.model.Expenses
import com.velrovel.souqpulse.domain.model.ProfitReport
import com.velrovel.souqpulse.domain.model.Transaction
import com.velrovel.souqpulse.presentation.viewmodel.PosUiState
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel
import com.velrovel.souqpulse.presentation.viewmodel.cancelExpense
import com.velrovel.souqpulse.presentation.viewmodel.drawerMoney
import com.velrovel.souqpulse.presentation.viewmodel.endOfDay
import com.velrovel.souqpulse.presentation.viewmodel.recordCashIn
import com.velrovel.souqpulse.presentation.viewmodel.recordCashOut
import com.velrovel.souqpulse.presentation.viewmodel.recordExpense
import com.velrovel.souqpulse.presentation.viewmodel.startOfDay
import com.velrovel.souqpulse.utils.CurrencyUtils
import com.velrovel.souqpulse.utils.LocalAppLanguage
import com.velrovel.souqpulse.utils.tr
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs

/** Which entry the cash dialog takes. */
private enum class CashEntry { IN, OUT, EXPENSE }

/** The cash dialog for [entry], wired to the view model. */
@Composable
private fun CashEntryDialog(viewModel: PosViewModel, uiState: PosUiState, entry: CashEntry, onDone: () -> Unit) {
    val settings = uiState.settings
    CashWithdrawalDialog(
        inMode = entry == CashEntry.IN,
        expenseMode = entry == CashEntry.EXPENSE,
        expenseTypes = Expenses.shopList(settings.expenseTypes),
        onSaveTypes = { viewModel.updateSettings(settings.copy(expenseTypes = Expenses.toSetting(it))) },
        onConfirmExpense = { type, amount, note, atMs -> viewModel.recordExpense(type, note, amount, atMs) { ok -> if (ok) onDone() } },
        onConfirmCashIn = { amount, note, atMs -> viewModel.recordCashIn(amount, note, atMs) { ok -> if (ok) onDone() } },
        onConfirmPayout = { amount, note, atMs -> viewModel.recordCashOut(amount, note, atMs) { ok -> if (ok) onDone() } },
        onDismiss = onDone,
    )
}

/** Expenses and withdrawals of the report period (or of every day), newest first. */
@Composable
fun ExpensesTab(viewModel: PosViewModel, uiState: PosUiState, modifier: Modifier = Modifier) {
    val lang = LocalAppLanguage.current
    val currency = uiState.settings.currencySymbol
    var query by remember { mutableStateOf("") }
    var showAll by remember { mutableStateOf(false) }
    var adding by remember { mutableStateOf(false) }
    var cancelling by remember { mutableStateOf<Transaction?>(null) }
    val source = if (showAll) uiState.transactionsList else uiState.filteredTransactions
    val expenses = source.filter { it.isPayout && !ProfitReport.isSupplierPayout(it) }
        .filter { t ->
            val q = query.trim()
            q.isEmpty() || listOf(Expenses.label(lang, expenseType(t)), Expenses.detailOf(t), t.timestamp, t.cashierName)
                .any { it.contains(q, ignoreCase = true) }
        }
        .sortedByDescending { it.timestampMillis }

    Column(modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                placeholder = ExpensesTabSlots.expenseSearchPlaceholder,
                leadingIcon = ExpensesTabSlots.expenseSearchIcon,
                singleLine = true,
                modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.width(8.dp))
            if (!showAll) TextButton(onClick = { showAll = true }, content = ExpensesTabSlots.showAllButtonContent)
            Spacer(Modifier.width(8.dp))
            Button(
                onClick = { adding = true },
                colors = ButtonDefaults.buttonColors(containerColor = ExpenseRed),
                content = ExpensesTabSlots.addExpenseButtonContent,
            )
        }
        Text(
            tr("Total", "الإجمالي", "মোট") + ": " + CurrencyUtils.formatAmount(expenses.sumOf { abs(it.totalAmount) }, currency),
            fontWeight = FontWeight.Bold, color = ExpenseRed,
        )
        LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
            if (expenses.isEmpty()) item(content = ExpensesTabSlots.noExpensesMessage)
            items(expenses, key = { it.id }) { t ->
                Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(Expenses.label(lang, expenseType(t)), fontWeight = FontWeight.SemiBold)
                        Text(
                            listOf(t.timestamp, t.cashierName, Expenses.detailOf(t)).filter { it.isNotBlank() }.joinToString(" · "),
                            fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    Text(CurrencyUtils.formatAmount(abs(t.totalAmount), currency), color = ExpenseRed, fontWeight = FontWeight.Bold)
                    if (Expenses.editable(t)) {
                        TextButton(onClick = { cancelling = t }, content = ExpensesTabSlots.cancelExpenseButtonContent)
                    }
                }
                HorizontalDivider()
            }
        }
    }

    if (adding) CashEntryDialog(viewModel, uiState, CashEntry.EXPENSE) { adding = false }
    cancelling?.let { t ->
        AlertDialog(
            onDismissRequest = { cancelling = null },
            title = { Text(tr("Cancel this expense?", "إلغاء هذا المصروف؟", "এই খরচ বাতিল করবেন?")) },
            text = { Text(Expenses.label(lang, expenseType(t)) + " · " + CurrencyUtils.formatAmount(abs(t.totalAmount), currency)) },
            confirmButton = {
                Button(onClick = { viewModel.cancelExpense(t); cancelling = null }, colors = ButtonDefaults.buttonColors(containerColor = ExpenseRed)) {
                    Text(tr("Cancel expense", "إلغاء المصروف", "খরচ বাতিল"))
                }
            },
            dismissButton = { OutlinedButton(onClick = { cancelling = null }) { Text(tr("Keep", "إبقاء", "রাখুন")) } },
        )
    }
}

/** The category a payout is listed under: an owner draw, else its expense type. */
private fun expenseType(t: Transaction): String = if (Expenses.isOwnerWithdrawal(t)) Expenses.OWNER else Expenses.typeOf(t)

/** The cash in/out area: today's drawer, its cash moves, and the entries that change it. */
@Composable
fun CashDrawerScreen(viewModel: PosViewModel, onDismiss: () -> Unit) {
    val lang = LocalAppLanguage.current
    val uiState by viewModel.uiState.collectAsState()
    val payments by viewModel._duePayments.collectAsState()
    val currency = uiState.settings.currencySymbol
    val branch = if (uiState.branches.isEmpty()) null else uiState.activeBranchId
    var entry by remember { mutableStateOf<CashEntry?>(null) }
    val now = System.currentTimeMillis()
    val money = remember(uiState.transactionsList, payments, branch) { viewModel.drawerMoney(now, branch) }
    val lines = remember(uiState.transactionsList, payments, branch) {
        val from = startOfDay(now)
        val to = endOfDay(now)
        val time = SimpleDateFormat("HH:mm", Locale.US)
        val ins = payments.filter { it.customerId == DueBook.CASH_IN_ID && it.timestampMillis in from..to && (branch == null || it.branchId == branch) }
            .map { p ->
                val note = p.note.removePrefix("Cash in").trim().removePrefix("·").trim()
                CashLine(p.timestampMillis, time.format(Date(p.timestampMillis)), true, p.branchId, p.cashierName,
                    listOf(tr(lang, "Cash In", "إيداع نقدي", "ক্যাশ ইন"), note).filter { it.isNotBlank() }.joinToString(" · "), p.amount)
            }
        val outs = uiState.transactionsList.filter {
            it.isPayout && Expenses.wayOf(it) == DueBook.CASH && it.timestampMillis in from..to && (branch == null || it.branchId == branch)
        }.map { t ->
            val what = when {
                Expenses.isOwnerWithdrawal(t) -> Expenses.label(lang, Expenses.OWNER)
                ProfitReport.isSupplierPayout(t) -> t.paymentMethod.removePrefix("PAYOUT:").trim()
                else -> Expenses.label(lang, Expenses.typeOf(t))
            }
            CashLine(t.timestampMillis, time.format(Date(t.timestampMillis)), false, t.branchId, t.cashierName,
                listOf(what, Expenses.detailOf(t)).filter { it.isNotBlank() }.distinct().joinToString(" · "), abs(t.totalAmount), t)
        }
        (ins + outs).sortedByDescending { it.millis }
    }

    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(tr("Cash in/out", "إيداع/سحب", "ক্যাশ ইন/আউট"), fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, tr("Close", "إغلاق", "বন্ধ")) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                DrawerFigure(tr("Cash In", "إيداع نقدي", "ক্যাশ ইন"), CurrencyUtils.formatAmount(money.cashIn, currency), DueGreen, Modifier.weight(1f))
                DrawerFigure(tr("Cash Out", "سحب نقدي", "ক্যাশ আউট"), CurrencyUtils.formatAmount(money.payouts, currency), ExpenseRed, Modifier.weight(1f))
                DrawerFigure(tr("Cash in the drawer", "النقد في الدرج", "ড্রয়ারে নগদ"), CurrencyUtils.formatAmount(money.expectedCash, currency), MaterialTheme.colorScheme.primary, Modifier.weight(1f))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Button(onClick = { entry = CashEntry.IN }, colors = ButtonDefaults.buttonColors(containerColor = DueGreen)) {
                    Text(tr("Cash In", "إيداع نقدي", "ক্যাশ ইন"))
                }
                Button(onClick = { entry = CashEntry.OUT }) { Text(tr("Cash Out (machine)", "سحب نقدي", "ক্যাশ আউট (মেশিন)")) }
                Button(onClick = { entry = CashEntry.EXPENSE }, colors = ButtonDefaults.buttonColors(containerColor = ExpenseRed)) {
                    Text(tr("Add expense", "إضافة مصروف", "খরচ যোগ করুন"))
                }
            }
            Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Column(Modifier.weight(1f).fillMaxSize()) {
                    Text(tr("Today's drawer", "درج اليوم", "আজকের ড্রয়ার"), fontWeight = FontWeight.Bold)
                    LazyColumn(Modifier.fillMaxSize()) {
                        if (lines.isEmpty()) item {
                            Text(tr("No cash in or out today.", "لا إيداع ولا سحب اليوم.", "আজ কোনো ক্যাশ ইন বা আউট নেই।"),
                                color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(vertical = 16.dp))
                        }
                        items(lines) { l ->
                            Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    Text(l.what, fontWeight = FontWeight.SemiBold)
                                    Text(listOf(l.time, l.by).filter { it.isNotBlank() }.joinToString(" · "),
                                        fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                }
                                Text((if (l.isIn) "+ " else "− ") + CurrencyUtils.formatAmount(l.amount, currency),
                                    color = if (l.isIn) DueGreen else ExpenseRed, fontWeight = FontWeight.Bold)
                            }
                            HorizontalDivider()
                        }
                    }
                }
                ExpensesTab(viewModel, uiState, Modifier.weight(1.4f).fillMaxSize())
            }
        }
    }

    entry?.let { e -> CashEntryDialog(viewModel, uiState, e) { entry = null } }
}

@Composable
private fun DrawerFigure(label: String, value: String, color: Color, modifier: Modifier) {
    Surface(modifier, shape = RoundedCornerShape(12.dp), color = color.copy(alpha = 0.10f)) {
        Column(Modifier.padding(12.dp)) {
            Text(label, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(value, fontSize = 18.sp, fontWeight = FontWeight.Bold, color = color)
        }
    }
}
