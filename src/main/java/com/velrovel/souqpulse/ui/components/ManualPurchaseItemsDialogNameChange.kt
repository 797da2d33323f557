/*
 * Turns a name edit into a copy of row index with the typed text, passed to updateRow along with
 * nextKey.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class ManualPurchaseItemsDialogNameChange(
    private val index: Int,
    private val rows: SnapshotStateList<ManualRow>,
    private val nextKey: MutableState<Long>
) : (String) -> Unit {
    /**
     * The text is stored as typed, so spaces between words can be entered.
     */
    override fun invoke(v: String) = updateRow(rows, nextKey, index, rows[index].copy(name = v))
}
