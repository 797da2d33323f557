/*
 * Payment dialogs of the selling area: cash with the amount handed over and the change, and a
 * due (credit) sale on a customer's account.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velrovel.souqpulse.domain.model.Customer
import com.velrovel.souqpulse.utils.AppLanguage
import com.velrovel.souqpulse.utils.AppStrings
import com.velrovel.souqpulse.utils.CurrencyUtils
import com.velrovel.souqpulse.utils.tr
import java.util.Locale

/**
 * Cash payment: the amount handed over starts at [initialTendered]; Enter or Pay completes the
 * sale with it once it covers [total].
 */
@Composable
fun CashPaymentDialog(
    total: Double,
    initialTendered: Double,
    currency: String,
    lang: AppLanguage,
    onCompleteCashPayment: (Double) -> Unit,
    onDismiss: () -> Unit,
) {
    val start = if (initialTendered > 0.0) String.format(Locale.US, "%.3f", initialTendered) else ""
    // The whole start text begins selected, so the first key typed or tapped replaces the amount
    // instead of adding to it.
    var field by remember { mutableStateOf(TextFieldValue(start, TextRange(0, start.length))) }
    val focus = remember { FocusRequester() }
    // Runs once, after the first composition. runCatching keeps a focus request that fails from
    // breaking the dialog.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    // Empty or unreadable text, such as a single ".", counts as 0.0 tendered.
    val tendered = field.text.toDoubleOrNull() ?: 0.0
    // Half a thousandth of slack, as the totals are shown to three decimals.
    val isValid = tendered + 0.0005 >= total
    // A shortfall shows as 0 change instead of a negative amount. For example, 5 tendered on a
    // total of 3.75 gives 1.25, and 3 tendered gives 0.
    val change = (tendered - total).coerceAtLeast(0.0)
    val money = { v: Double -> CurrencyUtils.formatAmount(v, currency) }

    CrossPlatformDialog(
        onDismissRequest = onDismiss,
        title = { Text(AppStrings.cashPaymentTitle(lang), fontWeight = FontWeight.Bold) },
        content = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(AppStrings.grandTotalLabel(lang) + ": " + money(total), fontSize = 18.sp, fontWeight = FontWeight.Bold)
                NoScreenKeyboard {
                    OutlinedTextField(
                        value = field,
                        onValueChange = { v -> field = v.copy(text = v.text.filter { it.isDigit() || it == '.' }) },
                        label = { Text(AppStrings.tenderedAmountLabel(lang)) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth().focusRequester(focus)
                            .onPreviewKeyEvent(CashPaymentKeyHandler(isValid, onCompleteCashPayment, tendered)),
                    )
                }
                Text(
                    AppStrings.changeDueLabel(lang) + ": " + money(change),
                    fontSize = 18.sp, fontWeight = FontWeight.Bold,
                    color = if (isValid) DueGreen else MaterialTheme.colorScheme.error,
                )
                // When the whole text is selected, any key starts a new amount and ⌫ clears it.
                // Otherwise ⌫ removes the last character, and a second '.' is ignored. The cursor
                // then moves to the end, which drops the selection; for example, with "12.500"
                // selected, tapping 2 gives "2", and tapping 5 next gives "25".
                TouchNumPad(
                    onKey = { k ->
                        val all = field.selection.start == 0 && field.selection.end == field.text.length
                        val text = when {
                            k == "⌫" -> if (all) "" else field.text.dropLast(1)
                            all -> k
                            k == "." && "." in field.text -> field.text
                            else -> field.text + k
                        }
                        field = TextFieldValue(text, TextRange(text.length))
                    },
                    modifier = Modifier.width(260.dp),
                )
            }
        },
        confirmButton = {
            Button(onClick = { onCompleteCashPayment(tendered) }, enabled = isValid) {
                Text(AppStrings.completeCashPaymentAndPrint(lang))
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(tr("Cancel", "إلغاء", "বাতিল")) } },
    )
}

/**
 * A sale on credit: the bill goes on the chosen customer's due account. [onConfirm] gets whether
 * the bill is left unprinted.
 */
@Composable
fun DueSaleDialog(
    customers: List<Customer>,
    selectedCustomer: Customer?,
    total: Double,
    currency: String,
    noBill: Boolean,
    onSelectCustomer: (Customer?) -> Unit,
    onConfirm: (noBill: Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    var query by remember { mutableStateOf("") }
    // Seeded from noBill only when the dialog opens. After that, the checkbox state is local to
    // the dialog and is passed out through onConfirm.
    var skipBill by remember { mutableStateOf(noBill) }
    // A blank query shows everyone. Otherwise the name is matched ignoring case and the phone as a
    // plain substring. Only the first 50 matches are listed.
    val shown = customers.filter {
        query.isBlank() || it.name.contains(query, true) || it.phone.contains(query)
    }.take(50)

    CrossPlatformDialog(
        onDismissRequest = onDismiss,
        title = { Text(tr("Due sale", "بيع آجل", "বাকিতে বিক্রি"), fontWeight = FontWeight.Bold) },
        content = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(tr("Total", "الإجمالي", "মোট") + ": " + CurrencyUtils.formatAmount(total, currency), fontWeight = FontWeight.Bold)
                OutlinedTextField(
                    query, { query = it },
                    label = { Text(tr("Search customer", "ابحث عن عميل", "গ্রাহক খুঁজুন")) },
                    singleLine = true, modifier = Modifier.fillMaxWidth(),
                )
                LazyColumn(Modifier.heightIn(max = 260.dp)) {
                    // Customer ids are used as lazy-list keys, so they must be unique within the
                    // list.
                    items(shown, key = { it.id }) { c ->
                        Row(
                            Modifier.fillMaxWidth().clickable { onSelectCustomer(c) }.padding(vertical = 2.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The selection is held by the caller. This dialog only reports clicks
                            // through onSelectCustomer and compares ids to mark the chosen row.
                            RadioButton(selected = c.id == selectedCustomer?.id, onClick = { onSelectCustomer(c) })
                            Text("${c.name}  ${c.phone}")
                        }
                    }
                }
                // The prompt shows for as long as no customer is chosen, which is also when the
                // confirm button is disabled.
                if (selectedCustomer == null) {
                    Text(tr("Choose the customer who owes the bill", "اختر العميل المدين بالفاتورة", "যে গ্রাহকের বাকি থাকবে তাকে বাছুন"), color = DueAmber)
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = skipBill, onCheckedChange = { skipBill = it })
                    Text(tr("Don't print the bill", "لا تطبع الفاتورة", "বিল প্রিন্ট করবেন না"))
                }
            }
        },
        confirmButton = {
            Button(onClick = { onConfirm(skipBill) }, enabled = selectedCustomer != null) {
                Text(tr("Sell on due", "بيع بالآجل", "বাকিতে বিক্রি"))
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(tr("Cancel", "إلغاء", "বাতিল")) } },
    )
}
