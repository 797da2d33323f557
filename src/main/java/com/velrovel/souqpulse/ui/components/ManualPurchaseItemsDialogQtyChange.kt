/*
 * Turns a quantity edit into a row update through updateRow, but only when the text is digits
 * only.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class ManualPurchaseItemsDialogQtyChange(
    private val index: Int,
    private val rows: SnapshotStateList<ManualRow>,
    private val nextKey: MutableState<Long>
) : (String) -> Unit {
    override fun invoke(v: String) {
        // "12" updates qty, while "1.5" or "-3" is ignored and the row is left unchanged; an empty
        // string passes and clears qty.
        if (v.all(Char::isDigit)) updateRow(rows, nextKey, index, rows[index].copy(qty = v))
    }
}
