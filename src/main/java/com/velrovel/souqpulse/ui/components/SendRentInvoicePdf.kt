/*
 * Renders the rent invoice to a PDF with the configured design and paper, opens WhatsApp for
 * customerPhone through WhatsAppSender, and reports one of four outcomes through ctx.say.
 */
package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.presentation.viewmodel.PosSettings
import com.velrovel.souqpulse.utils.RentInvoice
import com.velrovel.souqpulse.utils.RentInvoiceData
import com.velrovel.souqpulse.utils.WhatsAppSender

/** Build the rent invoice PDF and hand it to WhatsApp as an attachment for [customerPhone]. */
internal fun sendRentInvoicePdf(data: RentInvoiceData, settings: PosSettings, ctx: RentCtx, customerPhone: String) {
    val pdf = RentInvoice.createPdf(data, settings.rentInvoiceDesign, settings.rentInvoicePaper)
    // A null PDF stops here, so WhatsApp is never opened without a file to send.
    if (pdf == null) { ctx.say(rt("Could not make the PDF", "تعذّر إنشاء PDF", "PDF বানানো যায়নি")); return }
    val res = WhatsAppSender.sendPdf(customerPhone, pdf)
    // The branches cover WhatsApp failing to open, the PDF attached automatically, and a manual
    // Ctrl+V paste.
    ctx.say(when {
        !res.opened -> rt("Could not open WhatsApp", "تعذّر فتح واتساب", "WhatsApp খোলা যায়নি")
        res.autoAttach -> "WhatsApp +$customerPhone: " + rt("invoice PDF attached — press Enter to send", "تم إرفاق PDF — اضغط Enter", "ইনভয়েস PDF যোগ হয়েছে — Enter চাপুন")
        else -> "WhatsApp +$customerPhone: " + rt("Ctrl+V to attach the invoice PDF, then Send", "Ctrl+V لإرفاق PDF ثم إرسال", "Ctrl+V দিয়ে ইনভয়েস PDF যোগ করে Send চাপুন")
    })
}
