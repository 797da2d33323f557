/*
 * The receipt shown after a sale, or for a past sale opened again: its lines and totals, with
 * print, PDF and WhatsApp.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velrovel.souqpulse.domain.model.DueBook
import com.velrovel.souqpulse.domain.model.SplitPayment
import com.velrovel.souqpulse.presentation.viewmodel.PosSettings
import com.velrovel.souqpulse.utils.CurrencyUtils
import com.velrovel.souqpulse.utils.EscPosHardwarePrinter
import com.velrovel.souqpulse.utils.ReceiptData
import com.velrovel.souqpulse.utils.WhatsAppSender
import com.velrovel.souqpulse.utils.tr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Sends the receipt PDF to [phone] over WhatsApp and reports the outcome in [waStatus]. */
internal fun CoroutineScope.receiptDialogSendWhatsApp(
    receiptData: ReceiptData,
    waStatus: MutableState<Pair<Boolean, String>?>,
    phone: String,
) {
    // The launch uses the receiver scope, so the call returns at once and the result lands later
    // in waStatus, which the dialog reads to draw its status line.
    launch {
        // sendReceiptPdf runs on Dispatchers.IO, so its blocking work stays off the caller's
        // thread; the state write below happens after withContext returns.
        val res = withContext(Dispatchers.IO) { sendReceiptPdf(phone, receiptData) }
        // On success the pair is true with "WhatsApp +" and the number the dialog already
        // normalized, and it shows in green; otherwise it is false with res.via, which shows in
        // the error color.
        waStatus.value = res.opened to (if (res.opened) "WhatsApp +$phone" else res.via)
    }
}

/**
 * The receipt dialog. [askWhatsAppNumber] shows the number box for a customer without one;
 * [onReturn] and [onEdit], when given, open the return or the exchange of this past sale.
 */
@Composable
fun ReceiptDialog(
    receiptData: ReceiptData,
    settings: PosSettings,
    askWhatsAppNumber: Boolean,
    onDismiss: () -> Unit,
    onReturn: (() -> Unit)? = null,
    onEdit: (() -> Unit)? = null,
) {
    // This scope belongs to the dialog's composition, so print and send coroutines started from
    // the buttons are cancelled when the dialog leaves.
    val scope = rememberCoroutineScope()
    // These three states are keyed on receiptData, so print status, phone and send status start
    // fresh when a different receipt is shown.
    val printStatus = remember(receiptData) { mutableStateOf("") }
    // The number box starts with the customer's stored phone, or empty when the receipt has none.
    val waPhone = remember(receiptData) { mutableStateOf(receiptData.customerPhone.orEmpty()) }
    val waStatus = remember(receiptData) { mutableStateOf<Pair<Boolean, String>?>(null) }
    // Every amount uses the receipt's own currency symbol.
    val money = { v: Double -> CurrencyUtils.formatAmount(v, receiptData.currencySymbol) }
    // The split check comes before the single-method matches, so a split value always gets the
    // combined label.
    val method = when {
        SplitPayment.isSplit(receiptData.paymentMethod) -> tr("Cash + card", "نقد + بطاقة", "ক্যাশ + কার্ড")
        receiptData.paymentMethod == DueBook.CASH -> tr("Cash", "نقداً", "নগদ")
        receiptData.paymentMethod == DueBook.CARD -> tr("Card", "بطاقة", "কার্ড")
        receiptData.paymentMethod == DueBook.WALLET -> tr("Mobile wallet", "محفظة إلكترونية", "মোবাইল ওয়ালেট")
        // Any other method string falls through and is shown as stored, without tr.
        receiptData.paymentMethod == DueBook.METHOD -> tr("Due (credit)", "آجل", "বাকি")
        else -> receiptData.paymentMethod
    }

    CrossPlatformDialog(
        onDismissRequest = onDismiss,
        title = {
            Column {
                // The localized title is joined with the transaction id, for example "Receipt
                // #42".
                Text(tr("Receipt", "الإيصال", "রসিদ") + " #${receiptData.transactionId}", fontWeight = FontWeight.Bold)
                Text(receiptData.dateTime, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        },
        content = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // A null or blank customer name adds no line at all.
                receiptData.customerName?.takeIf { it.isNotBlank() }?.let {
                    Text(tr("Customer", "العميل", "গ্রাহক") + ": $it")
                }
                receiptData.items.forEach { item ->
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        // The weight gives the name column all width left after the line total, so
                        // totals line up at the right edge.
                        Column(Modifier.weight(1f)) {
                            Text(item.product.name, fontWeight = FontWeight.Medium)
                            // Shows quantity times unit price, for example "2 × " plus the
                            // formatted price, while the amount beside it is the stored totalPrice
                            // and is not recomputed here.
                            Text("${item.quantity} × ${money(item.unitPrice)}", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                        Text(money(item.totalPrice))
                    }
                }
                HorizontalDivider(Modifier.padding(vertical = 4.dp))
                ReceiptTotalRow(tr("Subtotal", "المجموع الفرعي", "উপমোট"), money(receiptData.subtotal))
                // The 0.0005 threshold treats a tiny floating-point leftover as no discount, so no
                // discount row appears for it.
                if (receiptData.discountAmount > 0.0005) {
                    ReceiptTotalRow(tr("Discount", "الخصم", "ছাড়"), "-" + money(receiptData.discountAmount))
                }
                // VAT follows the receipt's own enableVat flag, not the current settings.
                if (receiptData.enableVat) {
                    ReceiptTotalRow(tr("VAT", "ضريبة القيمة المضافة", "ভ্যাট"), money(receiptData.vatAmount))
                }
                ReceiptTotalRow(tr("Total", "الإجمالي", "মোট"), money(receiptData.totalAmount), bold = true)
                ReceiptTotalRow(tr("Payment", "الدفع", "পেমেন্ট"), method)
                // Paid and Change appear only when a tendered amount was recorded; zero hides both
                // rows.
                if (receiptData.tenderedAmount > 0.0) {
                    ReceiptTotalRow(tr("Paid", "المدفوع", "প্রদত্ত"), money(receiptData.tenderedAmount))
                    ReceiptTotalRow(tr("Change", "الباقي", "ফেরত"), money(receiptData.changeDue), bold = true)
                }
                if (receiptData.pointsEarned > 0) {
                    ReceiptTotalRow(tr("Points earned", "النقاط المكتسبة", "অর্জিত পয়েন্ট"), "${receiptData.pointsEarned}")
                }
                // The same condition gates the WhatsApp send button below, so the box and the
                // button appear together.
                if (askWhatsAppNumber || settings.whatsappEnabled) {
                    // Input is filtered to digits and '+', so "9123 4567" is stored as "91234567".
                    // The key handler shares the phone state, the scope and waStatus.
                    OutlinedTextField(
                        value = waPhone.value,
                        onValueChange = { t -> waPhone.value = t.filter { it.isDigit() || it == '+' } },
                        label = { CustomerWhatsAppLabel() },
                        placeholder = { Text("9123 4567") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth().padding(top = 6.dp).onPreviewKeyEvent(
                            ReceiptPhoneKeyHandler(settings.whatsappCountryCode, waPhone, scope, receiptData, waStatus)
                        ),
                    )
                }
                // A null status hides this line; the flag picks green for success or the error
                // color.
                waStatus.value?.let { (ok, text) ->
                    Text(text, color = if (ok) WhatsAppGreen else MaterialTheme.colorScheme.error, fontSize = 12.sp)
                }
                // An empty string means nothing has been printed or saved yet, so no line is
                // shown.
                if (printStatus.value.isNotEmpty()) Text(printStatus.value, fontSize = 12.sp)
            }
        },
        confirmButton = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Printing runs on Dispatchers.IO, and runCatching turns a thrown exception into
                // false with its message, so a printer failure becomes a status line.
                OutlinedButton(onClick = {
                    scope.launch {
                        val (ok, msg) = withContext(Dispatchers.IO) {
                            runCatching { EscPosHardwarePrinter.printReceipt(receiptData, settings) }
                                .getOrElse { false to (it.message ?: "") }
                        }
                        // These tr calls pass receiptData.language, so the status follows the
                        // receipt's language.
                        printStatus.value = if (ok) tr(receiptData.language, "Printed", "تمت الطباعة", "প্রিন্ট হয়েছে")
                        else tr(receiptData.language, "Printer", "الطابعة", "প্রিন্টার") + ": " + msg
                    }
                }) { PrintButtonContent() }
                // printReceipt receives printStatus and reports into the same status line as the
                // hardware print.
                OutlinedButton(onClick = { scope.launch { printReceipt(receiptData, printStatus) } }) {
                    SavePdfInvoiceButtonContent()
                }
                if (askWhatsAppNumber || settings.whatsappEnabled) {
                    // When normalizePhone returns null nothing is sent, and waStatus stays as it
                    // was.
                    Button(onClick = {
                        WhatsAppSender.normalizePhone(waPhone.value, settings.whatsappCountryCode)?.let { phone ->
                            scope.receiptDialogSendWhatsApp(receiptData, waStatus, phone)
                        }
                    }) { WhatsAppButtonContent() }
                }
                // Return and Edit buttons appear only when their callbacks are given.
                onReturn?.let { OutlinedButton(onClick = it) { ReturnItemsButtonContent() } }
                onEdit?.let { OutlinedButton(onClick = it) { EditButtonContent() } }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { CloseButtonContent() } },
        scrollable = true,
        wide = true,
    )
}

@Composable
private fun ReceiptTotalRow(label: String, value: String, bold: Boolean = false) {
    Row(Modifier.fillMaxWidth()) {
        // The label takes the remaining width, which pushes the value to the right; bold applies
        // to both texts.
        Text(label, modifier = Modifier.weight(1f), fontWeight = if (bold) FontWeight.Bold else null)
        Text(value, fontWeight = if (bold) FontWeight.Bold else null)
    }
}
