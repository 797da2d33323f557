/*
 * Validates the dialog rows into purchase lines, then hands them to onSave while the busy flag is
 * held. The dialog is dismissed only when onSave reports success.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.velrovel.souqpulse.domain.model.Product
import com.velrovel.souqpulse.domain.model.PurchaseLine

internal suspend fun saveManualItems(
    rows: SnapshotStateList<ManualRow>,
    needItems: String,
    needName: String,
    needSell: String,
    takenBarcodes: Set<String>,
    newBarcode: suspend () -> String?,
    findProduct: suspend (String) -> Product?,
    categories: List<String>,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
    onSave: (List<PurchaseLine>, (Boolean) -> Unit) -> Unit,
    onDismiss: () -> Unit
) {
    // toLines checks the rows against the need* messages, taken barcodes and categories, and can
    // call newBarcode and findProduct; a null result returns at once, leaving busy untouched and
    // skipping onSave.
    val lines = toLines(
        rows, needItems, needName, needSell, takenBarcodes, newBarcode, findProduct, categories,
        error
    ) ?: return
    // busy stays true until onSave invokes its callback; if the callback is never called, busy is
    // never cleared.
    busy.value = true
    onSave(lines) { ok ->
        busy.value = false
        // A failed save keeps the dialog open with the rows intact.
        if (ok) onDismiss()
    }
}
