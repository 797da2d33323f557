/*
 * Turns a cost edit into a row update through updateRow, accepting only digits and decimal
 * separators.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class ManualPurchaseItemsDialogCostChange(
    private val index: Int,
    private val rows: SnapshotStateList<ManualRow>,
    private val nextKey: MutableState<Long>
) : (String) -> Unit {
    override fun invoke(v: String) {
        // Both '.' and ',' pass, so "12,50" and "12.50" are stored as typed; "12a" is dropped;
        // empty text passes.
        if (v.all { it.isDigit() || it == '.' || it == ',' }) {
            updateRow(rows, nextKey, index, rows[index].copy(cost = v))
        }
    }
}
