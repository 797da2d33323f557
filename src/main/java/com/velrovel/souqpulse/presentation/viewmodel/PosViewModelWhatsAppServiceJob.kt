/*
 * Opens a WhatsApp chat with the prepared message, then reports through notify either the
 * press-Enter prompt or the failure together with the returned via detail.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.utils.WhatsAppSender

/**
 * [JOB]  Open a prepared job message in WhatsApp.
 */
internal suspend fun PosViewModel.whatsAppServiceJob(phone: String, msg: String) {
    val (opened, via) = WhatsAppSender.openChat(phone, msg)
    notify(
        if (opened) t("WhatsApp: press Enter to send", "واتساب: اضغط Enter للإرسال", "WhatsApp: পাঠাতে Enter চাপুন")
        else t("Could not open WhatsApp", "تعذّر فتح واتساب", "WhatsApp খোলা যায়নি") + ": " + via
    )
}
