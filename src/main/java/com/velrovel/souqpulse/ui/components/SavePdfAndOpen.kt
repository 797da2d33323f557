/*
 * Runs a caller-supplied PDF builder on the IO dispatcher and reports the outcome through shared
 * Compose state. A null file yields the failure message; otherwise the file is stored and shown
 * with its path.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.velrovel.souqpulse.presentation.viewmodel.PosSettings
import com.velrovel.souqpulse.utils.WantedItem
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Builds the wanted-items PDF off the main thread and opens it once ready. */
internal suspend fun savePdfAndOpen(
    pdfFailed: String,
    savedWord: String,
    onOpenFile: (File) -> Unit,
    toLabel: String,
    items: SnapshotStateList<WantedItem>,
    settings: PosSettings,
    busy: MutableState<Boolean>,
    status: MutableState<Pair<Boolean, String>>,
    lastPdf: MutableState<File?>,
    makePdf: (String, SnapshotStateList<WantedItem>, PosSettings) -> File?,
) {
    val pdf = withContext(Dispatchers.IO) {
        makePdf(toLabel, items, settings)
    }
    busy.value = false
    if (pdf == null) {
        status.value = false to pdfFailed
    } else {
        lastPdf.value = pdf
        status.value = true to "$savedWord: ${pdf.absolutePath}"
        // The file is opened last, after lastPdf and status have already been set.
        onOpenFile(pdf)
    }
}
