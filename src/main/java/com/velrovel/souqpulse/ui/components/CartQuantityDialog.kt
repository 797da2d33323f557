/*
 * Shows a dialog for editing one cart row's quantity and reports the result through onConfirm, or
 * a cancel through onDismiss. A single TextFieldValue state holds the entry. Typing, the dialog's
 * numpad and the preselected starting value all write into it, and the qty and valid values are
 * derived from it again on every recomposition. Confirm, the IME Done action and a hardware Enter
 * all pass through the same validity check. The amount chips skip the field and confirm their
 * fixed value directly.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velrovel.souqpulse.domain.model.CartItem
import com.velrovel.souqpulse.utils.CurrencyUtils
import com.velrovel.souqpulse.utils.tr

/**
 * Quantity editor for a cart row. Pre-selects the current quantity; digits come from the
 * dialog's own numpad (applied via [applyNumPadKey]), from typing followed by Confirm or
 * Enter, or from tapping an amount chip, which applies it at once.
 * Confirm gates on 1..9999: non-numeric, 0 and overflow all refuse.
 */
@Composable
fun CartQuantityDialog(
    item: CartItem,
    currencySymbol: String,
    onConfirm: (Int?) -> Unit,
    onDismiss: () -> Unit,
) {
    var field by remember {
        // The whole current quantity starts out selected, so the first typed digit replaces it.
        // For example, quantity 12 gives text "12" with selection 0..2.
        mutableStateOf(TextFieldValue(item.quantity.toString(), TextRange(0, item.quantity.toString().length)))
    }
    // The first numpad key replaces the preselected quantity; any edit clears this flag.
    var padReplaces by remember { mutableStateOf(true) }
    // Kept across recompositions so the LaunchedEffect below and the text field's focusRequester
    // modifier share the same requester.
    val focus = remember { FocusRequester() }
    // Null when the text is empty or non-numeric, so an empty field counts as invalid.
    val qty = field.text.toIntOrNull()
    // The field never holds more than 4 digits, so an entry can only fail this check by being
    // empty or zero, for example "0" or "0000".
    val valid = qty != null && qty in 1..MAX_QTY

    // Puts the caret at the end and drops any selection, so later numpad keys append instead of
    // replacing.
    fun setText(t: String) {
        field = TextFieldValue(t, TextRange(t.length))
    }

    // Keyed on Unit, so it runs once when the dialog enters composition. runCatching swallows the
    // exception requestFocus can throw if the requester is not yet attached.
    LaunchedEffect(Unit) {
        // Pre-focus the field so a hardware keyboard types straight in.
        runCatching { focus.requestFocus() }
    }

    // Both the dialog's dismiss request and the Cancel button route to onDismiss, so the quantity
    // is left unchanged either way.
    CrossPlatformDialog(
        onDismissRequest = onDismiss,
        title = {
            Column {
                // Three-language labels are passed to tr, which chooses the text to display.
                Text(tr("Quantity", "الكمية", "পরিমাণ"), fontWeight = FontWeight.Bold)
                Text(
                    item.product.name,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        },
        content = {
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The dialog's own numpad drives the field, so the on-screen keyboard stays closed.
                NoScreenKeyboard {
                // onValueChange strips non-digits and keeps at most 4 characters; for example, a
                // pasted "1a23456" becomes "1234". Clean input is kept as is with its selection,
                // while altered input moves the caret to the end. Any edit also clears
                // padReplaces, so the numpad appends from then on.
                OutlinedTextField(
                    value = field,
                    onValueChange = {
                        val digits = it.text.filter(Char::isDigit).take(4)
                        field = if (digits == it.text) it else TextFieldValue(digits, TextRange(digits.length))
                        padReplaces = false
                    },
                    singleLine = true,
                    textStyle = MaterialTheme.typography.headlineMedium.copy(
                        fontWeight = FontWeight.ExtraBold,
                        textAlign = TextAlign.Center,
                    ),
                    shape = RoundedCornerShape(14.dp),
                    isError = !valid && field.text.isNotEmpty(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { if (valid) onConfirm(qty) }),
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(focus)
                        .onPreviewKeyEvent { e ->
                            // A hardware Enter or numpad Enter confirms.
                            if (e.type == KeyEventType.KeyDown && (e.key == Key.Enter || e.key == Key.NumPadEnter)) {
                                // Returning true consumes Enter even when the entry is invalid, so
                                // the key press does nothing further.
                                if (valid) onConfirm(qty)
                                true
                            } else {
                                // All other keys pass through to the text field's normal handling.
                                false
                            }
                        },
                )
                }
                // Derived from the same qty as the validity check. For example, qty 3 at a unit
                // price of 1.25 shows the line total CurrencyUtils.round3(3.75), formatted with
                // the currency symbol.
                Text(
                    // Line total when valid, otherwise the accepted range.
                    if (valid) "$qty × ${CurrencyUtils.formatAmount(item.unitPrice, currencySymbol)} = " +
                        CurrencyUtils.formatAmount(CurrencyUtils.round3(item.unitPrice * qty), currencySymbol)
                    else tr("Enter 1 – 9999", "أدخل من 1 إلى 9999", "১ থেকে 9999 লিখুন"),
                    color = if (valid) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                    style = MaterialTheme.typography.bodyMedium,
                )
                // One-tap common quantities (touch-primary).
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Each of these fixed values lies within 1..MAX_QTY, which is why
                    // onConfirm(chip) needs no validity check.
                    for (chip in listOf(2, 5, 10, 12, 24)) {
                        // weight(1f) gives all five chips equal width, and zero content padding
                        // keeps two-digit labels from being squeezed.
                        OutlinedButton(
                            onClick = { onConfirm(chip) },
                            shape = RoundedCornerShape(10.dp),
                            contentPadding = PaddingValues(0.dp),
                            modifier = Modifier.weight(1f).height(42.dp),
                        ) { Text(chip.toString(), fontWeight = FontWeight.Bold, fontSize = 16.sp) }
                    }
                }
                // The dialog's own touch pad; keys are applied via applyNumPadKey.
                TouchNumPad(
                    onKey = { key ->
                        setText(applyNumPadKey(field.text, key, padReplaces, 0).take(4))
                        padReplaces = false
                    },
                    modifier = Modifier.fillMaxWidth(),
                    allowDecimal = false,
                )
            }
        },
        confirmButton = {
            Button(onClick = { if (valid) onConfirm(qty) }, enabled = valid, shape = RoundedCornerShape(10.dp), modifier = Modifier.height(44.dp)) { Text(tr("Confirm", "تأكيد", "নিশ্চিত")) }
        },
        dismissButton = {
            OutlinedButton(onClick = onDismiss, shape = RoundedCornerShape(10.dp), modifier = Modifier.height(44.dp)) { Text(tr("Cancel", "إلغاء", "বাতিল")) }
        },
    )
}

/**
 * Matches the 4-digit cap applied in both onValueChange and the numpad handler, so the text can
 * never parse above this limit.
 */
private const val MAX_QTY = 9999
