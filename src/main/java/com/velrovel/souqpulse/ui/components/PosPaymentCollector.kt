/*
 * Handles each completed POS payment, given as a pair of payment method and receipt data, by
 * updating shared Compose state and showing localized messages. emit first stores the receipt.
 * When WhatsApp is on in settings, it then either flags the receipt dialog to ask for a number or
 * starts a background send in the given scope. The receipt dialog is also opened when
 * auto-printing is off. The success message goes to the notification callback when one is set, and
 * emit suspends on a Snackbar only when that callback is null.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.velrovel.souqpulse.domain.model.SplitPayment
import com.velrovel.souqpulse.presentation.viewmodel.PosUiState
import com.velrovel.souqpulse.utils.AppLanguage
import com.velrovel.souqpulse.utils.ReceiptData
import com.velrovel.souqpulse.utils.WhatsAppSender
import com.velrovel.souqpulse.utils.tr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

class PosPaymentCollector(
    private val lang: AppLanguage,
    private val scope: CoroutineScope,
    private val onShowNotification: ((String) -> Unit)?,
    private val snackbarHostState: SnackbarHostState,
    private val activeReceiptData: MutableState<ReceiptData?>,
    private val askWhatsAppNumber: MutableState<Boolean>,
    private val uiState: State<PosUiState>,
    private val showReceiptDialog: MutableState<Boolean>
) : FlowCollector<Pair<String, ReceiptData>> {

    override suspend fun emit(value: Pair<String, ReceiptData>) {
        val (method, receiptData) = value
        // The split check runs first, so a split method never reaches the CASH or CARD branches.
        // Any method that is neither split nor exactly "CASH" is reported as CARD.
        val msg = when {
            SplitPayment.isSplit(method) -> tr(lang,
                "Payment Successful (CASH + CARD)",
                "تم الدفع بنجاح (نقد + بطاقة)",
                "পেমেন্ট সফল (ক্যাশ + কার্ড)")
            method == "CASH" -> when (lang) {
                AppLanguage.ENGLISH -> "Payment Successful (CASH)"
                AppLanguage.ARABIC  -> "تم الدفع بنجاح (نقداً)"
                AppLanguage.BENGALI -> "পেমেন্ট সফল (নগদ)"
            }
            else -> when (lang) {
                AppLanguage.ENGLISH -> "Payment Successful (CARD)"
                AppLanguage.ARABIC  -> "تم الدفع بنجاح (بطاقة)"
                AppLanguage.BENGALI -> "পেমেন্ট সফল (কার্ড)"
            }
        }
        // Stored before the dialog flags are set, so a receipt dialog opened below shows this
        // sale's data.
        activeReceiptData.value = receiptData

        // Reset any earlier request for a WhatsApp number
        askWhatsAppNumber.value = false

        // WhatsApp (only when enabled in settings)
        if (uiState.value.settings.whatsappEnabled) {
            // Given the customer phone and the configured country code. A null result means there
            // is no usable number, and that decides between asking for one and sending.
            val normalized = WhatsAppSender.normalizePhone(
                phone = receiptData.customerPhone, defaultCountryCode = uiState.value.settings.whatsappCountryCode
            )
            if (normalized == null) {
                // No number at checkout → ask on the receipt dialog
                askWhatsAppNumber.value = true
                showReceiptDialog.value = true
            }
            if (normalized != null) {
                // The send is launched rather than awaited, so emit goes on to the print and
                // notification steps without waiting for WhatsApp. The send itself runs on the IO
                // dispatcher.
                scope.launch {
                    val res = withContext(Dispatchers.IO) {
                        WhatsAppSender.sendInvoicePdf(normalized, receiptData)
                    }
                    // The first match wins: a failure to open comes first, then auto-attach, then
                    // copied, then a plain open. Each success note shows the number with a leading
                    // plus.
                    val note = when {
                        !res.opened -> tr(lang, "Could not open WhatsApp",
                            "تعذّر فتح واتساب", "WhatsApp খোলা যায়নি") + ": " + res.via
                        res.autoAttach -> tr(lang,
                            "WhatsApp +$normalized: attaching the PDF invoice — check it and press Enter to send",
                            "واتساب +$normalized: يتم إرفاق فاتورة PDF — راجعها واضغط Enter للإرسال",
                            "WhatsApp +$normalized: PDF ইনভয়েস নিজে থেকে যোগ হচ্ছে — দেখে নিয়ে Enter চাপুন")
                        res.copied -> tr(lang,
                            "WhatsApp opened for +$normalized — press Ctrl+V to attach the PDF invoice, then Send",
                            "تم فتح واتساب للرقم +$normalized — اضغط Ctrl+V لإرفاق فاتورة PDF ثم إرسال",
                            "+$normalized নম্বরে WhatsApp খোলা হয়েছে — PDF ইনভয়েস যোগ করতে Ctrl+V চাপুন, তারপর Send")
                        else -> tr(lang,
                            "WhatsApp opened for +$normalized — press Send",
                            "تم فتح واتساب للرقم +$normalized — اضغط إرسال",
                            "+$normalized নম্বরে WhatsApp খোলা হয়েছে — Send চাপুন")
                    }
                    // When res.via is "web", the suffix is appended, so a failure note reads like
                    // "Could not open WhatsApp: web (WhatsApp Web)".
                    val fallbackNote = note + if (res.via == "web") " (WhatsApp Web)" else ""
                    snackbarHostState.showSnackbar(fallbackNote, withDismissAction = true,
                        duration = SnackbarDuration.Long)
                }
            }
        }

        // With auto-print on, the dialog opens only if the WhatsApp branch above asked for a
        // number.
        if (!uiState.value.settings.autoPrintReceipt) {
            showReceiptDialog.value = true
        }

        // Use the notification callback if available, otherwise fall back to the Snackbar
        onShowNotification?.invoke(msg) ?: snackbarHostState.showSnackbar(
            message           = msg,
            withDismissAction = false
        )
    }
}
