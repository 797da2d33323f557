/*
 * Turns a selling price edit into a row update through updateRow, using the same character filter
 * as the cost field.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class ManualPurchaseItemsDialogPriceChange(
    private val index: Int,
    private val rows: SnapshotStateList<ManualRow>,
    private val nextKey: MutableState<Long>
) : (String) -> Unit {
    override fun invoke(v: String) {
        // "9.99" or "9,99" is stored unchanged, with no parsing here; any letter or sign rejects
        // the whole edit.
        if (v.all { it.isDigit() || it == '.' || it == ',' }) {
            updateRow(rows, nextKey, index, rows[index].copy(sell = v))
        }
    }
}
