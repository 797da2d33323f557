package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.utils.WhatsAppSender
import java.io.File

/**
 * Send a quotation PDF with a caption to the customer's phone through WhatsApp.
 */
suspend fun sendQuotationPdf(rawPhone: String, pdf: File, caption: String): WhatsAppSender.PdfSendResult =
    WhatsAppSender.sendPdf(rawPhone, pdf, caption)
