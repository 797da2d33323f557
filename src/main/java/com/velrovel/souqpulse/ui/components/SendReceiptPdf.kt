/*
 * Exposes sending a receipt PDF over WhatsApp as an internal suspend helper.
 */
package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.utils.ReceiptData
import com.velrovel.souqpulse.utils.WhatsAppSender

/**
 * Passes the phone and receipt straight through and returns the result unchanged.
 */
internal suspend fun sendReceiptPdf(
    phone: String, receiptData: ReceiptData,
): WhatsAppSender.PdfSendResult = WhatsAppSender.sendInvoicePdf(phone, receiptData)
