/*
 * The statement PDF and the WhatsApp reminder of a customer who owes money, as the due book and
 * the reminders dialog make and send them.
 */
package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.domain.model.Customer
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel
import com.velrovel.souqpulse.presentation.viewmodel.markCustomerReminded
import com.velrovel.souqpulse.utils.AppLanguage
import com.velrovel.souqpulse.utils.WhatsAppSender
import com.velrovel.souqpulse.utils.tr
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import java.io.File
import java.time.LocalDate

/** The customer's due statement PDF, or null when it could not be made. */
internal suspend fun buildStatementPdf(viewModel: PosViewModel, c: Customer): File? =
    runCatching { coroutineScope { DueStatementPdfCall(viewModel, c).invoke(this) } }
        .onFailure { it.printStackTrace() }
        .getOrNull()

/**
 * Sends [c] the reminder card with the reminder text over WhatsApp, notes today as the day they
 * were reminded once WhatsApp opened, and returns the line to show the user. Without a card the
 * chat opens with the reminder text alone.
 */
internal suspend fun sendDueReminder(viewModel: PosViewModel, c: Customer, lang: AppLanguage): String {
    val phone = WhatsAppSender.normalizePhone(c.phone, viewModel.settings.value.whatsappCountryCode)
        ?: return tr(lang, "${c.name}: no valid WhatsApp number", "${c.name}: لا يوجد رقم واتساب صالح", "${c.name}: সঠিক WhatsApp নম্বর নেই")
    val res = withContext(Dispatchers.IO) {
        val card = runCatching { dueReminderCard(viewModel, c) }.onFailure { it.printStackTrace() }.getOrNull()
        if (card != null) sendDueReminderCard(phone, viewModel.dueReminderText(c), card)
        else sendStatementPdf(null, phone, viewModel, c)
    }
    if (!res.opened) {
        return tr(lang, "Could not open WhatsApp", "تعذّر فتح واتساب", "WhatsApp খোলা যায়নি") + ": ${res.via}"
    }
    viewModel.markCustomerReminded(c.id, LocalDate.now().toString())
    return if (res.autoAttach) tr(
        lang,
        "WhatsApp ${c.name}: attaching the reminder card — press Enter to send",
        "واتساب ${c.name}: يتم إرفاق بطاقة التذكير — اضغط Enter",
        "WhatsApp ${c.name}: রিমাইন্ডার কার্ড যোগ হচ্ছে — Enter চাপুন"
    ) else tr(
        lang,
        "WhatsApp ${c.name}: the reminder is in the chat — press Enter to send",
        "واتساب ${c.name}: التذكير في المحادثة — اضغط Enter",
        "WhatsApp ${c.name}: রিমাইন্ডার চ্যাটে আছে — Enter চাপুন"
    )
}
