/*
 * Deletes row index from the shared list, but never leaves the list empty.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class ManualPurchaseItemsDialogRemoveRow(
    private val rows: SnapshotStateList<ManualRow>,
    private val index: Int,
    private val nextKey: MutableState<Long>
) : () -> Unit {
    /**
     * A replacement blank row takes the current nextKey and then bumps it, so the new row's key
     * differs from every key this counter handed out before.
     */
    override fun invoke() {
        // The last remaining row is replaced by a blank one instead of being removed
        if (rows.size > 1) rows.removeAt(index) else rows[0] = ManualRow(key = nextKey.value).also { nextKey.value++ }
    }
}
