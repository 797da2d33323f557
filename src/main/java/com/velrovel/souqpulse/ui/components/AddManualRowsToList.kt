/*
 * Turns the dialog's manual rows into purchase lines by passing the prompt texts, taken barcodes,
 * barcode generator, product lookup, categories and error state to toLines; only a non-null result
 * reaches onAddToList and then onDismiss.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.velrovel.souqpulse.domain.model.Product
import com.velrovel.souqpulse.domain.model.PurchaseLine

/** Converts the manual rows into purchase lines and, if they are valid, hands them on and
 * closes the dialog. Invalid rows leave the dialog open. */
internal suspend fun addManualRowsToList(
    rows: SnapshotStateList<ManualRow>,
    needItems: String, needName: String, needSell: String,
    takenBarcodes: Set<String>, newBarcode: suspend () -> String,
    findProduct: suspend (String) -> Product?, categories: List<String>,
    errorState: MutableState<String>,
    onAddToList: (List<PurchaseLine>) -> Unit, onDismiss: () -> Unit,
) {
    // A null result returns before either callback runs, so nothing is added and the dialog stays
    // open.
    val lines = rows.toLines(needItems, needName, needSell, takenBarcodes, newBarcode, findProduct, categories, errorState)
        ?: return
    onAddToList(lines); onDismiss()
}
