package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.utils.WhatsAppSender

import java.io.File

// Sends the reminder card over WhatsApp and reports the outcome.
internal fun sendDueReminderCard(
    phone: String,
    text: String,
    card: File
): WhatsAppSender.PdfSendResult = WhatsAppSender.sendReminderCard(phone, text, card)
