/*
 * Shows a whole-bill discount dialog that collects either a percentage or a fixed amount and hands
 * the caller a BillDiscount through onConfirm, or null to remove one. Two pieces of state drive
 * it: the percent flag and the text field value. Every recomposition derives the parsed value, the
 * over-limit flag, validity and the previewed deduction from those two. Chips, quick picks, the
 * number pad and typing all write into the same field. The Done key and the Apply button share one
 * guarded apply step, so an invalid entry is never confirmed.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velrovel.souqpulse.presentation.viewmodel.BillDiscount
import com.velrovel.souqpulse.utils.CurrencyUtils
import com.velrovel.souqpulse.utils.tr
import kotlinx.coroutines.delay

/**
 * Whole-bill discount dialog: % or fixed amount.
 * Inputs accept digits and decimal separators only, with a safety max of 100 or the subtotal.
 */
@Composable
fun BillDiscountDialog(
    subtotal: Double,
    current: BillDiscount?,
    currency: String,
    onConfirm: (BillDiscount?) -> Unit,
    onDismiss: () -> Unit,
) {
    // A missing discount opens the dialog in fixed-amount mode.
    var percent by remember { mutableStateOf(current?.percent ?: false) }
    // The existing discount's label becomes the editable text. In percent mode a trailing % is
    // stripped so the field holds only the number.
    val start = current?.let { if (it.percent) it.label().removeSuffix("%") else it.label() } ?: ""
    // The whole prefilled text starts selected, so the first typed character replaces it. The
    // number pad also reads this selection to detect an all-selected field.
    var field by remember { mutableStateOf(TextFieldValue(start, TextRange(0, start.length))) }
    val focus = remember { FocusRequester() }
    // Replaces the field text and puts the cursor at its end.
    fun setText(t: String) { field = TextFieldValue(t, TextRange(t.length)) }
    // Empty or unparsable text leaves value null, which makes both tooMuch and valid false.
    val value = com.velrovel.souqpulse.utils.CurrencyUtils.parseAmount(field.text)
    // An amount may exceed the subtotal by up to 0.0005 so a value rounded to 3 dp still passes.
    // For example, with subtotal 12.3456, entering 12.346 is below 12.3461 and is accepted.
    val tooMuch = value != null && (if (percent) value > 100.0 else value > subtotal + 0.0005)
    // Zero is rejected even though it is within range, so Apply stays disabled until a positive
    // number is entered.
    val valid = value != null && value > 0.0 && !tooMuch
    // Money-safe preview rounded to 3 dp.
    val off = if (valid) CurrencyUtils.round3(
        BillDiscount(percent, value!!).amountOf(subtotal).coerceAtMost(subtotal)
    ) else 0.0
    // The Done key and the Apply button both call this. When the entry is invalid it does nothing
    // and the dialog stays open.
    fun apply() { if (valid) onConfirm(BillDiscount(percent, value!!)) }
    // Keyed on Unit, so this runs once per time the dialog enters composition.
    LaunchedEffect(Unit) {
        // Waits 100 ms before requesting focus.
        delay(100)
        // Any exception from requestFocus is swallowed, leaving the field unfocused.
        try { focus.requestFocus() } catch (_: Exception) {}
    }

    // The title slot is left empty. The bill line at the top of the body serves as the heading.
    CrossPlatformDialog(
        onDismissRequest = onDismiss,
        title = {},
        content = {
          Column(
            Modifier
                .widthIn(min = 360.dp)
                .touchVerticalScroll(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
          ) {
            // Anchor: what the bill currently is.
            Text(
                text = "${tr("Bill", "الفاتورة", "বিল")}: " + CurrencyUtils.formatAmount(subtotal, currency),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Mode toggle: percent or fixed amount; switching clears the field.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Tapping the chip that is already selected does nothing. Switching modes clears
                // the text because the same number means something different in each mode, such as
                // 50 % versus 50 in currency.
                FilterChip(
                    selected = percent, onClick = { if (!percent) { percent = true; setText("") } },
                    label = { Text("%", fontWeight = FontWeight.Bold) },
                    modifier = Modifier.weight(1f).heightIn(min = 44.dp),
                )
                FilterChip(
                    selected = !percent, onClick = { if (percent) { percent = false; setText("") } },
                    label = { Text(tr("Amount", "مبلغ", "টাকা") + " ($currency)", fontWeight = FontWeight.Bold) },
                    modifier = Modifier.weight(1f).heightIn(min = 44.dp),
                )
            }
            NoScreenKeyboardIf(LocalCompactLayout.current) {
            // An edit containing anything other than digits, '.' or ',' is dropped whole, so the
            // field keeps its previous value. Repeated separators still pass this filter and are
            // left for parseAmount to judge.
            OutlinedTextField(
                value = field,
                onValueChange = { v ->
                    if (v.text.all { it.isDigit() || it == '.' || it == ',' }) field = v
                },
                modifier = Modifier.fillMaxWidth().focusRequester(focus),
                textStyle = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold),
                label = { Text(if (percent) tr("Discount %", "نسبة الخصم %", "ডিসকাউন্ট %") else tr("Discount amount ($currency)", "مبلغ الخصم ($currency)", "ডিসকাউন্টের টাকা ($currency)")) },
                suffix = { Text(if (percent) "%" else currency, fontWeight = FontWeight.Bold) },
                supportingText = if (tooMuch) {
                    {}
                } else null,
                isError = tooMuch,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Decimal,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(onDone = { apply() }),
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
            )
            }
            // One-tap quick picks.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Picks are not checked against the subtotal. Choosing 10 on a 5.000 bill simply
                // puts the field into its error state.
                val picks = if (percent) listOf("5", "10", "15", "20", "25", "50")
                else listOf("0.500", "1", "2", "5", "10")
                // Each pick replaces the field text outright and puts the cursor at the end rather
                // than appending.
                picks.forEach { p ->
                    AssistChip(
                        onClick = { setText(p) },
                        label = { Text(if (percent) "$p%" else p, fontWeight = FontWeight.SemiBold) },
                    )
                }
            }
            // Touch number pad — the field is no-screen-keyboard in compact mode.
            if (LocalCompactLayout.current) {
                // The all flag is true only when the field is non-empty and fully selected, as it
                // is right after opening with an existing discount. Because setText collapses the
                // selection to the end, only the first key press can see it.
                TouchNumPad(
                    onKey = { key ->
                        val all = field.text.isNotEmpty() &&
                            field.selection.length == field.text.length
                        setText(applyNumPadKey(field.text, key, all))
                    },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // Live preview — the exact before/after the cashier confirms.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = DiscountGreen.copy(alpha = 0.08f),
                border = BorderStroke(1.dp, DiscountGreen.copy(alpha = 0.4f)),
            ) {
                // When the entry is invalid, off is 0, so the preview shows no deduction and the
                // unchanged subtotal.
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Row {
                        Text(tr("Discount", "الخصم", "ডিসকাউন্ট"), modifier = Modifier.weight(1f))
                        // A Unicode minus sign is prefixed to the formatted deduction.
                        Text("−" + CurrencyUtils.formatAmount(off, currency),
                            color = DiscountGreen, fontWeight = FontWeight.Bold)
                    }
                    Row {
                        Text(tr("Bill after discount", "الفاتورة بعد الخصم", "ডিসকাউন্টের পর বিল"), modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold)
                        // Because off was capped at the subtotal, this figure never goes below
                        // zero. A deduction exceeding the bill is shown as the full subtotal off
                        // with 0 remaining.
                        Text(CurrencyUtils.formatAmount(CurrencyUtils.round3(subtotal - off), currency),
                            fontWeight = FontWeight.ExtraBold, fontSize = 18.sp)
                    }
                    // This line is informational only. No VAT is computed in this dialog.
                    Text(
                        text = tr("VAT (if on) is added on the discounted amount", "تُحسب الضريبة (إن وجدت) على المبلغ بعد الخصم", "ভ্যাট (চালু থাকলে) ডিসকাউন্টের পরের টাকার উপর হবে"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
          }  // end scrollable body
        },
        confirmButton = {
            Button(onClick = { apply() }, enabled = valid,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = DiscountGreen)) {
                // The button is disabled unless valid, matching the guard inside apply.
                Text(tr("Apply", "تطبيق", "প্রয়োগ"))
            }
        },
        dismissButton = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Removal is offered only when a discount already exists. It reports null through
                // onConfirm rather than through onDismiss.
                if (current != null) {
                    TextButton(onClick = { onConfirm(null) }) {
                        Text(tr("Remove discount", "إزالة الخصم", "ডিসকাউন্ট সরাও"))
                    }
                }
                // Cancel calls only onDismiss, never onConfirm, so nothing typed here reaches the
                // caller.
                OutlinedButton(onClick = onDismiss, shape = RoundedCornerShape(12.dp)) {
                    Text(tr("Cancel", "إلغاء", "বাতিল"))
                }
            }
        },
    )
}
