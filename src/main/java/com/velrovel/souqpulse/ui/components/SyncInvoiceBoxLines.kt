/*
 * Waits briefly, then translates each English invoice-box line whose text changed or whose Arabic
 * line is blank. Results are written into the Arabic lines by index. madeAr and doneEn are
 * per-line records, kept by the caller across runs, of the last machine output and the last
 * trimmed English source. Any change goes back through latestChange.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.velrovel.souqpulse.presentation.viewmodel.PosSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Translates changed English invoice-box lines into Arabic, leaving lines the user edited by hand untouched.
suspend fun syncInvoiceBoxLines(
    settings: PosSettings,
    autoTr: MutableState<Boolean>,
    latest: State<PosSettings>,
    madeAr: SnapshotStateList<String>,
    doneEn: SnapshotStateList<String>,
    latestChange: State<(PosSettings) -> Unit>,
) {
    if (!autoTr.value) return
    // Cancellation during this wait skips all translation work.
    delay(900)
    val en = settings.invoiceBoxEn.lines()
    // Reads the newest Arabic text, not the passed settings.
    val ar = latest.value.invoiceBoxAr.lines().toMutableList()
    var changed = false
    en.forEachIndexed { i, line ->
        while (ar.size <= i) ar.add("")
        while (madeAr.size <= i) madeAr.add("")
        while (doneEn.size <= i) doneEn.add("")
        val arVal = ar[i]
        // An Arabic line differing from our last output counts as hand-typed.
        val userEdited = arVal.isNotBlank() && arVal != madeAr[i]
        if (!userEdited && (line.trim() != doneEn[i] || arVal.isBlank())) {
            val tr = withContext(Dispatchers.IO) { translateReceiptLine(line) }
            doneEn[i] = line.trim()
            if (tr.isNotBlank() && tr != arVal) { ar[i] = tr; madeAr[i] = tr; changed = true }
        }
    }
    // trimEnd drops trailing padding lines added above.
    if (changed) latestChange.value(latest.value.copy(invoiceBoxAr = ar.joinToString("\n").trimEnd()))
}
