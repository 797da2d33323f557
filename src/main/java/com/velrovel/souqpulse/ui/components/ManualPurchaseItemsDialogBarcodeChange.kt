/*
 * Turns a barcode edit into a copy of row index carrying the new text, passed to updateRow with
 * the shared key counter nextKey.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class ManualPurchaseItemsDialogBarcodeChange(
    private val index: Int,
    private val rows: SnapshotStateList<ManualRow>,
    private val nextKey: MutableState<Long>
) : (String) -> Unit {
    override fun invoke(v: String) = updateRow(rows, nextKey, index, rows[index].copy(barcode = v))
}
