/*
 * Delete callback for one row of the shared list, which never leaves the list empty.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.snapshots.SnapshotStateList

// Removes the row at index i, or clears the only remaining row instead.
class BulkRowRemoveOrClear(private val rows: SnapshotStateList<BulkRow>, private val i: Int, private val r: BulkRow) : () -> Unit {
     /**
      * With only one row left, its text fields are set to blank and arEdited to false.
      */
     override fun invoke() { if (rows.size > 1) rows.removeAt(i) else { r.barcode=""; r.name=""; r.nameAr=""; r.arEdited=false; r.cost=""; r.price=""; r.stock="" } }
}
