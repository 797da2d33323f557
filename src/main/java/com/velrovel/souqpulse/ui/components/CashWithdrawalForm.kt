/*
 * The cash dialog: money put into the drawer (cash in), taken out of it (cash out) or spent on an
 * expense of a chosen type. Every entry asks for the admin PIN, checked by cashWithdrawalConfirm.
 * In expense mode "Edit list" opens the editor of the shop's expense types, saved by onSaveTypes.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velrovel.souqpulse.domain.model.Expenses
import com.velrovel.souqpulse.utils.LocalAppLanguage
import com.velrovel.souqpulse.utils.tr
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.launch

/** Adds the typed entry to the list under a new id, unless it is blank or already there (any case). */
internal fun chipListEditorAdd(
    list: SnapshotStateList<Pair<Long, String>>,
    adding: MutableState<String>,
    nextId: MutableState<Long>,
) {
    // Trims and keeps at most 40 characters, so "  Rent  " becomes "Rent".
    val name = adding.value.trim().take(40)
    // Blank input returns before the field is cleared, so the whitespace stays where it was typed.
    if (name.isEmpty()) return
    // The duplicate check ignores case: "rent" is refused when "Rent" exists, yet the field is
    // still cleared below.
    if (list.none { it.second.equals(name, true) }) {
        // The new entry takes the counter's id, and the counter only grows. Ids therefore stay
        // distinct even after entries are removed.
        list.add(nextId.value to name)
        nextId.value += 1
    }
    adding.value = ""
}

/**
 * Cash in ([inMode]), cash out, or an expense ([expenseMode], which wins). [expenseTypes] are the
 * choices of the expense mode; the amount, note and chosen date go to the matching callback once
 * the admin PIN is right.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CashWithdrawalDialog(
    inMode: Boolean,
    expenseMode: Boolean,
    expenseTypes: List<String>,
    onSaveTypes: (List<String>) -> Unit,
    onConfirmExpense: (String, Double, String, Long?) -> Unit,
    onConfirmCashIn: (Double, String, Long?) -> Unit,
    onConfirmPayout: (Double, String, Long?) -> Unit,
    onDismiss: () -> Unit,
) {
    val lang = LocalAppLanguage.current
    val scope = rememberCoroutineScope()
    val amountText = remember { mutableStateOf("") }
    val note = remember { mutableStateOf("") }
    // LocalDate.toString gives the yyyy-mm-dd form that LocalDate.parse in confirm reads back.
    val dateText = remember { mutableStateOf(LocalDate.now().toString()) }
    val pin = remember { mutableStateOf("") }
    // While this is true the confirm button is disabled. The state is handed to
    // cashWithdrawalConfirm with the PIN.
    val checking = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf("") }
    // Expenses.OWNER is dropped in any letter case, so it never shows as a choice in this dialog.
    val choices = expenseTypes.filterNot { it.equals(Expenses.OWNER, true) }
    // Defaults to the first choice, or to Expenses.OTHER when there are none. Because it is
    // remembered, later changes to expenseTypes don't reset it.
    val type = remember { mutableStateOf(choices.firstOrNull() ?: Expenses.OTHER) }
    val editing = remember { mutableStateOf(false) }
    val wrongPin = tr("Wrong admin PIN or password", "رمز المدير أو كلمة المرور غير صحيحة", "অ্যাডমিন পিন বা পাসওয়ার্ড ভুল")
    val badAmount = tr("Enter an amount above zero", "أدخل مبلغاً أكبر من صفر", "শূন্যের বেশি টাকা লিখুন")
    val badDate = tr("Write the date as yyyy-mm-dd", "اكتب التاريخ بصيغة سنة-شهر-يوم", "তারিখ yyyy-mm-dd আকারে লিখুন")

    // The states above are remembered before this early return. They stay in composition, so the
    // amount, note, date and PIN are still there when the editor closes.
    if (editing.value) {
        // The fixed types are left out in any case, because the editor lists them apart and never
        // saves them. Saving also closes the editor.
        ExpenseTypesEditor(
            types = choices.filterNot { t -> Expenses.FIXED.any { it.equals(t, true) } },
            onSave = { onSaveTypes(it); editing.value = false },
            onDismiss = { editing.value = false },
        )
        return
    }

    val confirm: () -> Unit = confirm@{
        // A comma counts as the decimal point, so "12,5" reads as 12.5. Text such as "1.2.3"
        // (which the field filter allows) fails to parse, and so do 0 and below; each shows
        // badAmount.
        val amt = amountText.value.trim().replace(',', '.').toDoubleOrNull()
        if (amt == null || amt <= 0.0) { errorMessage.value = badAmount; return@confirm }
        // runCatching turns a parse failure, such as a month of 13, into null and so into badDate.
        val day = runCatching { LocalDate.parse(dateText.value.trim()) }.getOrNull()
        if (day == null) { errorMessage.value = badDate; return@confirm }
        // Today keeps the entry's own time; an earlier day gets the current time of day on it.
        val atMs = if (day == LocalDate.now()) null
        else LocalDateTime.of(day, LocalTime.now()).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        errorMessage.value = ""
        // Set before the launch so the button disables at once and a second tap can't start a
        // second check.
        checking.value = true
        scope.launch {
            // The expense callback reads type.value only when it is called, so it uses the type
            // chosen at that moment.
            cashWithdrawalConfirm(
                wrongPin, pin.value, checking, expenseMode,
                { a, n, t -> onConfirmExpense(type.value, a, n, t) },
                amt, note.value.trim(), atMs, inMode, onConfirmCashIn, onConfirmPayout,
                amountText.value, type, errorMessage,
            )
        }
    }

    val expenseTitle: @Composable () -> Unit = { Text(tr("Add expense", "إضافة مصروف", "খরচ যোগ করুন")) }
    CrossPlatformDialog(
        onDismissRequest = onDismiss,
        title = when {
            expenseMode -> expenseTitle
            inMode -> CashDialogSlots.cashInTitle
            else -> CashDialogSlots.cashOutTitle
        },
        scrollable = true,
        content = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                if (expenseMode) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(tr("Type", "النوع", "ধরন"), modifier = Modifier.weight(1f))
                        // clickable comes before padding, so the 4dp padding is part of the touch
                        // area.
                        Row(
                            Modifier.clickable { editing.value = true }.padding(4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            CashDialogSlots.editListIcon()
                            Spacer(Modifier.width(4.dp))
                            CashDialogSlots.editListTitle()
                        }
                    }
                    // FlowRow wraps the chips onto more lines when they don't fit one row.
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Chips show the label for the current language, but selection compares
                        // the stored type string.
                        choices.forEach { t ->
                            FilterChip(
                                selected = type.value == t,
                                onClick = { type.value = t },
                                label = { Text(Expenses.label(lang, t)) },
                            )
                        }
                    }
                }
                // A change is kept only while it has at most 12 characters, all digits, '.' or
                // ','. For example, typing "-" leaves the field as it was.
                OutlinedTextField(
                    value = amountText.value,
                    onValueChange = { v -> if (v.length <= 12 && v.all { it.isDigit() || it == '.' || it == ',' }) amountText.value = v },
                    label = { Text(tr("Amount", "المبلغ", "টাকার পরিমাণ")) },
                    placeholder = CashDialogSlots.amountPlaceholder,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = note.value,
                    onValueChange = { note.value = it },
                    label = { Text(tr("Note", "ملاحظة", "নোট")) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // take(10) caps the text at the length of yyyy-mm-dd.
                OutlinedTextField(
                    value = dateText.value,
                    onValueChange = { dateText.value = it.take(10) },
                    label = CashDialogSlots.dateLabel,
                    supportingText = CashDialogSlots.dateHelperText,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // PasswordVisualTransformation only masks what is shown; pin.value holds the typed
                // text as is.
                OutlinedTextField(
                    value = pin.value,
                    onValueChange = { pin.value = it },
                    label = CashDialogSlots.adminPinLabel,
                    leadingIcon = CashDialogSlots.lockIcon,
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                if (errorMessage.value.isNotEmpty()) {
                    Text(errorMessage.value, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
                }
            }
        },
        confirmButton = {
            Button(onClick = confirm, enabled = !checking.value && pin.value.isNotBlank()) {
                Text(
                    when {
                        // The label follows the same order as the title: expense, then cash in,
                        // then cash out.
                        expenseMode -> tr("Save expense", "حفظ المصروف", "খরচ সেভ")
                        inMode -> tr("Put in", "إيداع", "জমা দিন")
                        else -> tr("Take out", "سحب", "তুলে নিন")
                    },
                )
            }
        },
        dismissButton = {
            OutlinedButton(onClick = onDismiss, content = CashDialogSlots.cancelEntryButtonContent)
        },
    )
}

/** Edits the shop's own expense types: add, move up, remove; the two fixed ones always follow. */
@Composable
private fun ExpenseTypesEditor(types: List<String>, onSave: (List<String>) -> Unit, onDismiss: () -> Unit) {
    val lang = LocalAppLanguage.current
    // Built once from types and given ids 0..n-1. For example, three types get ids 0, 1 and 2;
    // later changes to types don't rebuild the list.
    val list = remember { mutableStateListOf<Pair<Long, String>>().apply { types.forEachIndexed { i, t -> add(i.toLong() to t) } } }
    val adding = remember { mutableStateOf("") }
    // Starts at types.size, so new entries get ids after the seeded ones; for three types the next
    // id is 3.
    val nextId = remember { mutableStateOf(types.size.toLong()) }
    CrossPlatformDialog(
        onDismissRequest = onDismiss,
        title = CashDialogSlots.editListTitle,
        scrollable = true,
        content = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // The list order here is the order handed to onSave.
                list.forEachIndexed { i, (id, name) ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(name, modifier = Modifier.weight(1f))
                        // Removes the row and puts it back one place higher. For example, [A, B,
                        // C] with i = 2 becomes [A, C, B]. enabled = i > 0 keeps the index from
                        // reaching -1.
                        IconButton(
                            onClick = { list.removeAt(i); list.add(i - 1, id to name) },
                            enabled = i > 0,
                            content = CashDialogSlots.moveTypeUpIcon,
                        )
                        IconButton(onClick = { list.removeAt(i) }, content = CashDialogSlots.removeTypeIcon)
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = adding.value,
                        onValueChange = { adding.value = it },
                        placeholder = CashDialogSlots.newTypePlaceholder,
                        singleLine = true,
                        modifier = Modifier.weight(1f).onPreviewKeyEvent(ChipListEditorEnterKey(list, adding, nextId)),
                    )
                    Spacer(Modifier.width(8.dp))
                    // The Add button calls chipListEditorAdd with the same list, text and id
                    // states that the field's Enter-key handler is given.
                    TextButton(onClick = { chipListEditorAdd(list, adding, nextId) }, content = CashDialogSlots.addButtonContent)
                }
                // The fixed types show only as a line of text after the editable list; they can't
                // be moved or removed, and they are not part of the saved list.
                Text(
                    Expenses.FIXED.joinToString(" · ") { Expenses.label(lang, it) },
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp,
                )
            }
        },
        confirmButton = {
            Button(onClick = { onSave(list.map { it.second }) }, content = CashDialogSlots.saveListButtonContent)
        },
        dismissButton = {
            OutlinedButton(onClick = onDismiss, content = CashDialogSlots.cancelEditListButtonContent)
        },
    )
}
