/*
 * Callback that grows the shared row list by one empty row.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.snapshots.SnapshotStateList

// Appends a fresh row when the row at index i is the last one.
class BulkRowAddIfLast(private val i: Int, private val rows: SnapshotStateList<BulkRow>) : () -> Unit {
     /**
      * The check uses the index captured at construction, so a later shift in the list changes
      * which callback appends.
      */
     override fun invoke() { if (i == rows.lastIndex) rows.add(BulkRow()) }
}
