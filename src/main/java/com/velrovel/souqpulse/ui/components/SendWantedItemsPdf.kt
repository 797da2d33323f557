/*
 * Runs a caller-supplied PDF build-and-send function on the IO dispatcher, then turns its result
 * into shared Compose state: it clears the busy flag, keeps the produced file and sets a success
 * flag with a message.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.velrovel.souqpulse.presentation.viewmodel.PosSettings
import com.velrovel.souqpulse.utils.WantedItem
import com.velrovel.souqpulse.utils.WhatsAppSender
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Builds the PDF off the main thread and sends it over WhatsApp. */
@Suppress("LongParameterList")
internal suspend fun sendWantedItemsPdf(
    pdfFailed: String,
    failedMsg: String,
    attachedMsg: String,
    pasteMsg: String,
    savedWord: String,
    digits: String,
    toLabel: String,
    items: SnapshotStateList<WantedItem>,
    settings: PosSettings,
    busy: MutableState<Boolean>,
    status: MutableState<Pair<Boolean, String>>,
    lastPdf: MutableState<File?>,
    makeAndSendPdf: (
        String,
        String,
        SnapshotStateList<WantedItem>,
        PosSettings,
    ) -> Pair<File, WhatsAppSender.PdfSendResult>?,
) {
    val res = withContext(Dispatchers.IO) {
        makeAndSendPdf(digits, toLabel, items, settings)
    }
    // The busy flag is cleared before the result is checked, so it drops on both the null and the
    // non-null path.
    busy.value = false
    if (res == null) {
        status.value = false to pdfFailed
    } else {
        val (pdf, r) = res
        lastPdf.value = pdf
        // Checks run in order: if the share screen never opened, failure is reported with the file
        // path whatever the other flags say. Otherwise auto-attach wins over copied, and the saved
        // path is the fallback.
        status.value = when {
            !r.opened -> false to "$failedMsg ${pdf.absolutePath}"
            r.autoAttach -> true to attachedMsg
            r.copied -> true to pasteMsg
            else -> true to "$savedWord: ${pdf.absolutePath}"
        }
    }
}
