/*
 * Builds a greeting to a shop worker that is part English and part Arabic, then passes it with the
 * chosen number to WhatsAppSender.openChat. Both a missing number and a failed open are reported
 * through notify.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.utils.ShopNetwork
import com.velrovel.souqpulse.utils.WhatsAppSender

// Opens a WhatsApp chat with a worker: their stored WhatsApp number if it looks complete,
// otherwise their phone normalized with the configured country code.
internal suspend fun PosViewModel.runWhatsAppWorker(
    w: ShopNetwork.Worker,
    what: String
) {
    // A stored number shorter than 8 characters counts as incomplete. A null from normalizePhone
    // leads to the no-number notice.
    val phone = w.wa.takeIf { it.length >= 8 }
        ?: WhatsAppSender.normalizePhone(w.phone, _settings.value.whatsappCountryCode)
    if (phone == null) {
        notify(t("No WhatsApp number", "لا يوجد رقم واتساب", "WhatsApp নম্বর নেই"))
    } else {
        val msg = "Salam ${w.name}, this is ${netShopName()} (found you in GPOS)." +
            (if (what.isNotBlank()) " We need a $what." else "") +
            " / السلام عليكم، معك ${netShopName()}."
        // openChat returns a success flag and a detail string, and the detail is appended to the
        // failure notice.
        val (ok, via) = WhatsAppSender.openChat(phone, msg)
        if (!ok) notify(t("Could not open WhatsApp", "تعذّر فتح واتساب", "WhatsApp খোলা যায়নি") + ": " + via)
    }
}
