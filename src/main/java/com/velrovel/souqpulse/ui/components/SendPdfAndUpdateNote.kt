/*
 * Sends a purchase PDF through WhatsAppSender on the IO dispatcher and shows a status note chosen
 * from the send result.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState
import com.velrovel.souqpulse.domain.model.Purchase
import com.velrovel.souqpulse.utils.WhatsAppSender
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun sendPdfAndUpdateNote(
    waDigits: String,
    pdf: File,
    p: Purchase,
    waNote: MutableState<String>,
    waFail: String,
    waAuto: String,
    waCopied: String,
    waOpened: String,
) {
    val r = withContext(Dispatchers.IO) { WhatsAppSender.sendPdf(waDigits, pdf, "${p.number} · ${p.supplierCompany}") }
    // The checks run in order, e.g. opened and copied without autoAttach gives waCopied, and not
    // opened always gives waFail.
    waNote.value = if (!r.opened) waFail else if (r.autoAttach) waAuto else if (r.copied) waCopied else waOpened
}
