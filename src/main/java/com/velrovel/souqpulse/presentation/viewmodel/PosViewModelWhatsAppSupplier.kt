/*
 * Sends a supplier reminder card over WhatsApp. Supplier accounts are rebuilt from all purchases,
 * payments and returns, and the matching account supplies a fallback phone and the due balance.
 * The caller's card builder then renders the file, and the chat is opened with it. Cancellation
 * is passed on; any other exception is printed and reported to the user with a notice.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.domain.model.SupplierBook
import com.velrovel.souqpulse.utils.PurchaseStore
import com.velrovel.souqpulse.utils.WhatsAppSender
import java.io.File
import kotlin.coroutines.cancellation.CancellationException

/**
 * [SUPPLIER]  Prepare a supplier reminder card and open WhatsApp.
 */
internal suspend fun PosViewModel.whatsAppSupplier(phone: String, company: String, card: (due: Double) -> File?) {
    try {
        val accounts = SupplierBook.accounts(
            PurchaseStore.getAll(),
            PurchaseStore.payments(),
            PurchaseStore.returns(),
        )
        // The company match ignores surrounding spaces and letter case; with no match the card
        // receives a balance of 0.0.
        val account = accounts.firstOrNull { it.company.trim().equals(company.trim(), true) }
        // The given phone wins; otherwise fall back to the supplier account's phone.
        val digits = WhatsAppSender.normalizePhone(phone.ifBlank { account?.phone ?: "" }, settings.value.whatsappCountryCode)
        if (digits == null) {
            notify(
                t(
                    "$company has no WhatsApp number — add the seller phone on the bill to send it",
                    "لا يوجد رقم واتساب لـ $company — أضف هاتف البائع في الفاتورة",
                    "$company-এর WhatsApp নম্বর নেই — পাঠাতে বিলে বিক্রেতার ফোন দিন")
            )
            return
        }
        // A null card from the builder ends silently, without any notice.
        val card = card(account?.balance ?: 0.0) ?: return
        val res = WhatsAppSender.sendReminderCard(digits, "", card)
        notify(
            if (res.opened) t("WhatsApp $company: press Enter to send", "واتساب $company: اضغط Enter للإرسال", "WhatsApp $company: পাঠাতে Enter চাপুন")
            else t("Could not open WhatsApp", "تعذّر فتح واتساب", "WhatsApp খোলা যায়নি") + ": " + res.via
        )
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        e.printStackTrace()
        notify(t("Could not open WhatsApp", "تعذّر فتح واتساب", "WhatsApp খোলা যায়নি") + ": " + (e.message ?: e.javaClass.simpleName))
    }
}
