/*
 * The return dialog: the lines of a past sale, each with a stepper for the count coming back
 * (ReturnLineContent, capped at what is left to return), the way the refund goes out, a reason, and
 * the refund worked out by Returns.refundFor. Its fixed labels and icons are the ones in
 * ReturnDialogSlots. Confirm hands the returned lines, the refund's payment
 * method and the reason to onConfirm.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velrovel.souqpulse.domain.model.CartItem
import com.velrovel.souqpulse.domain.model.DueBook
import com.velrovel.souqpulse.domain.model.RefundMix
import com.velrovel.souqpulse.domain.model.Returns
import com.velrovel.souqpulse.domain.model.Transaction
import com.velrovel.souqpulse.utils.CurrencyUtils
import com.velrovel.souqpulse.utils.tr
import java.util.Locale
import kotlin.math.abs

/** How the refund goes out. */
private enum class RefundWay { CASH, CARD, WALLET, DUE, MIXED }

/** The refund way a sale paid by [method] is given back by default. */
private fun defaultRefundWay(method: String, hasCustomer: Boolean): RefundWay = when (method) {
    // Card and wallet sales default to being refunded the same way they were paid.
    DueBook.CARD -> RefundWay.CARD
    DueBook.WALLET -> RefundWay.WALLET
    // A sale with method `DueBook.METHOD` defaults to DUE only when it has a customer, because the
    // DUE chip is offered only then. Without a customer it defaults to cash.
    DueBook.METHOD -> if (hasCustomer) RefundWay.DUE else RefundWay.CASH
    else -> RefundWay.CASH
}

/** "إرجاع أصناف" — lines of [original] brought back, refunded the chosen way. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ReturnDialog(
    currency: String,
    original: Transaction,
    lines: List<Returns.Line>,
    customerName: String?,
    onConfirm: (List<Pair<CartItem, Int>>, String, String) -> Unit,
    onDismiss: () -> Unit,
    busy: Boolean = false,
) {
    // Remembered per currency, so the formatter lambda stays the same object between
    // recompositions.
    val money: (Double) -> String = remember(currency) { { v: Double -> CurrencyUtils.formatAmount(v, currency) } }
    // Decides whether DUE is offered, both as a chip and as a mixed part.
    val hasCustomer = original.customerId != null
    // qty coming back, keyed by line item id
    val qty = remember(original.id) { mutableStateMapOf<Long, Int>() }
    // Chosen once per sale; after that only the chips change it.
    var way by remember(original.id) { mutableStateOf(defaultRefundWay(original.paymentMethod, hasCustomer)) }
    var reason by remember(original.id) { mutableStateOf("") }
    // Raw text per refund way, kept as strings so partial input such as "12." survives typing.
    // Parsed by `part` below.
    val mix = remember(original.id) { mutableStateMapOf<RefundWay, String>() }

    // Never more than is left to return on a line.
    val chosen = lines.mapNotNull { l -> qty[l.item.id]?.coerceAtMost(l.remaining)?.takeIf { it > 0 }?.let { l.item to it } }
    // Recomputed on each composition from the clamped counts, so it always matches the steppers.
    val refund = Returns.refundFor(original, chosen)
    // Blank or unparseable text counts as 0.0.
    fun part(w: RefundWay) = mix[w]?.toDoubleOrNull() ?: 0.0
    val mixParts = RefundMix.Parts(part(RefundWay.CASH), part(RefundWay.CARD), part(RefundWay.WALLET), part(RefundWay.DUE))
    // Always true unless MIXED. Otherwise the parts' total must match the refund within 0.0005 to
    // absorb floating-point error. Example: a refund of 10.00 with parts totalling 9.00 fails, and
    // the confirm button is disabled.
    val mixOk = way != RefundWay.MIXED || abs(mixParts.total - refund.total) <= 0.0005
    // The method string passed to `onConfirm`. For MIXED it is built by `RefundMix.method` from
    // all four parts. Without a customer there is no DUE field, so that part stays 0.
    val method = when (way) {
        RefundWay.CASH -> Transaction.RETURN_METHOD
        RefundWay.CARD -> Transaction.RETURN_CARD
        RefundWay.WALLET -> Transaction.RETURN_WALLET
        RefundWay.DUE -> Transaction.RETURN_TO_DUE
        RefundWay.MIXED -> RefundMix.method(mixParts.cash, mixParts.card, mixParts.wallet, mixParts.due)
    }
    // An empty `lines` list also counts as all returned, because `all` is true on an empty list.
    // In that case the controls and the confirm button are hidden.
    val allReturned = lines.all { it.remaining == 0 }

    CrossPlatformDialog(
        onDismissRequest = onDismiss,
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onDismiss, content = ReturnDialogSlots.getBackArrowIcon())
                Column {
                    // The sale id is zero-padded to six digits with `Locale.US`, so the digits
                    // stay ASCII; id 42 shows as "#000042".
                    Text(
                        tr("Return items", "إرجاع أصناف", "আইটেম রিটার্ন") + " #%06d".format(Locale.US, original.id),
                        fontWeight = FontWeight.Bold,
                    )
                    // A blank customer name is left out, so no empty segment appears between the
                    // separators.
                    Text(
                        listOfNotNull(original.timestamp, customerName?.takeIf { it.isNotBlank() }, money(original.totalAmount))
                            .joinToString("  ·  "),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        },
        content = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The slot returns a composable, which the trailing `()` then invokes.
                if (allReturned) ReturnDialogSlots.getAllReturnedMessage()()
                lines.forEach { l ->
                    Surface(
                        shape = RoundedCornerShape(12.dp),
                        color = if ((qty[l.item.id] ?: 0) > 0) ReturnRed.copy(alpha = 0.08f)
                        else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        // `ReturnLineContent` writes into the shared `qty` map. The count shown is
                        // clamped to what remains, the same rule `chosen` uses.
                        ReturnLineContent(l, qty, (qty[l.item.id] ?: 0).coerceAtMost(l.remaining), money)
                    }
                }
                // Refund choices, the reason and the total appear only while something is left to
                // return.
                if (!allReturned) {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        RefundChip(way == RefundWay.CASH, { way = RefundWay.CASH }, ReturnDialogSlots.getCashLabel(), ReturnDialogSlots.getPaymentsIcon())
                        RefundChip(way == RefundWay.CARD, { way = RefundWay.CARD }, ReturnDialogSlots.getCardLabel(), ReturnDialogSlots.getCreditCardIcon())
                        RefundChip(way == RefundWay.WALLET, { way = RefundWay.WALLET }, ReturnDialogSlots.getMobileWalletLabel(), ReturnDialogSlots.getPhoneAndroidIcon())
                        // Only a sale with a customer has a due to take the refund off.
                        if (hasCustomer) {
                            // Same condition as the defaulting in `defaultRefundWay`.
                            RefundChip(way == RefundWay.DUE, { way = RefundWay.DUE }, ReturnDialogSlots.getTakeOffDueLabel(), ReturnDialogSlots.getMenuBookIcon())
                        }
                        RefundChip(way == RefundWay.MIXED, { way = RefundWay.MIXED }, ReturnDialogSlots.getMixedLabel(), ReturnDialogSlots.getMixedPaymentsIcon())
                    }
                    // The amounts stay in `mix` when another way is picked, so switching back to
                    // MIXED shows them again.
                    if (way == RefundWay.MIXED) {
                        val parts = buildList {
                            add(RefundWay.CASH to ReturnDialogSlots.getCashLabel())
                            add(RefundWay.CARD to ReturnDialogSlots.getCardLabel())
                            add(RefundWay.WALLET to ReturnDialogSlots.getMobileWalletLabel())
                            if (hasCustomer) add(RefundWay.DUE to ReturnDialogSlots.getTakeOffDueLabel())
                        }
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            // Only digits and dots are kept. Text with two dots still fails to
                            // parse and counts as 0.
                            parts.forEach { (w, label) ->
                                OutlinedTextField(
                                    value = mix[w].orEmpty(),
                                    onValueChange = { v -> mix[w] = v.filter { it.isDigit() || it == '.' } },
                                    label = label,
                                    singleLine = true,
                                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                                    modifier = Modifier.width(190.dp),
                                )
                            }
                        }
                        // Hidden while nothing is chosen, since the confirm button is disabled
                        // then anyway.
                        if (!mixOk && chosen.isNotEmpty()) {
                            Text(
                                tr("The parts must add up to", "يجب أن يكون مجموع الأجزاء", "অংশগুলোর যোগফল হতে হবে") + " " + money(refund.total),
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.labelMedium,
                            )
                        }
                    }
                    // The reason is cut to 80 characters as it is typed.
                    OutlinedTextField(
                        value = reason,
                        onValueChange = { reason = it.take(80) },
                        label = ReturnDialogSlots.getReasonLabel(),
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                    )
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(tr("Refund", "المبلغ المسترد", "ফেরতের টাকা"), Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                        Text(money(refund.total), color = ReturnRed, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
                    }
                }
            }
        },
        confirmButton = {
            if (!allReturned) {
                // Needs at least one line chosen, a balanced mix and the caller's `busy` flag off.
                // `chosen` already holds counts clamped to what remains.
                Button(
                    onClick = { onConfirm(chosen, method, reason) },
                    enabled = chosen.isNotEmpty() && mixOk && !busy,
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(ReturnRed, Color.White),
                    content = ReturnDialogSlots.getReturnWithPinButtonContent(),
                )
            }
        },
        dismissButton = { TextButton(onClick = onDismiss, content = ReturnDialogSlots.getCloseButtonText()) },
        modifier = Modifier.width(640.dp),
        scrollable = true,
    )
}

/**
 * Thin wrapper that puts the icon in the chip's leading slot.
 */
@Composable
private fun RefundChip(selected: Boolean, onClick: () -> Unit, label: @Composable () -> Unit, icon: @Composable () -> Unit) {
    FilterChip(selected = selected, onClick = onClick, label = label, leadingIcon = icon)
}
