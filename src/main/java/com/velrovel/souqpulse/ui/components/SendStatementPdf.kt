/*
 * Whichever path runs, the caller gets back the same PdfSendResult type and can handle both cases
 * alike.
 */
package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.domain.model.Customer
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel
import com.velrovel.souqpulse.utils.WhatsAppSender
import java.io.File

// Sends the statement PDF with the due reminder text when one was built,
// else only opens a WhatsApp chat with the reminder text.
internal suspend fun sendStatementPdf(
  pdf: File?,
  phone: String,
  viewModel: PosViewModel,
  c: Customer
): WhatsAppSender.PdfSendResult {
  return if (pdf != null) {
    WhatsAppSender.sendPdf(phone, pdf, viewModel.dueReminderText(c))
  } else {
    val (ok, via) = WhatsAppSender.openChat(phone, viewModel.dueReminderText(c))
    // The chat-only outcome is wrapped into PdfSendResult, keeping ok and via and filling the last
    // two fields with null and false.
    WhatsAppSender.PdfSendResult(ok, via, null, false)
  }
}
