/*
 * Builds the wanted-list PDF and sends it through WhatsAppSender with a text list, returning the
 * file paired with the send result.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.velrovel.souqpulse.presentation.viewmodel.PosSettings
import com.velrovel.souqpulse.utils.WantedItem
import com.velrovel.souqpulse.utils.WhatsAppSender

import java.io.File

fun sendWantedPdf(
    digits: String, toLabel: String, items: SnapshotStateList<WantedItem>,
    settings: PosSettings
): Pair<File, WhatsAppSender.PdfSendResult>? {
    // If makePdf gives null, the call returns null at once and nothing is sent.
    val pdf = makePdf(toLabel, items, settings) ?: return null
    return pdf to WhatsAppSender.sendPdf(digits, pdf, textList(settings, items))
}
