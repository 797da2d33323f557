/*
 * Click handler object that replaces one row's barcode with the value freshBarcode derives from
 * the whole row list.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class FreshBarcodeAction(
    private val row: BulkRow,
    private val rows: SnapshotStateList<BulkRow>,
) : () -> Unit {
    override fun invoke() {
        row.barcode = freshBarcode(rows)
    }
}
