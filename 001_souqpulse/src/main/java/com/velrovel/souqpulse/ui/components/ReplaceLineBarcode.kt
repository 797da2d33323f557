/*
 * Puts one freshly fetched barcode on one purchase row.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.velrovel.souqpulse.domain.model.PurchaseLine

/**
 * The ↺ "replace barcode" handler: awaits a fresh barcode from [newBarcode] and stamps it onto
 * the row at [index].
 */
internal suspend fun replaceLineBarcode(
    lines: SnapshotStateList<PurchaseLine>,
    index: Int,
    line: PurchaseLine,
    newBarcode: suspend () -> String,
) {
    val fresh = newBarcode()
    // The row is rebuilt from the passed line, not re-read after the await, and the fetched value
    // is used as-is.
    lines[index] = line.copy(barcode = fresh)
}
