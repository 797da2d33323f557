/*
 * Turns a note edit into a copy of row index with the text exactly as typed, with no filtering or
 * trimming, passed to updateRow.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class ManualPurchaseItemsDialogNoteChange(
    private val index: Int,
    private val rows: SnapshotStateList<ManualRow>,
    private val nextKey: MutableState<Long>
) : (String) -> Unit {
    override fun invoke(v: String) = updateRow(rows, nextKey, index, rows[index].copy(note = v))
}
