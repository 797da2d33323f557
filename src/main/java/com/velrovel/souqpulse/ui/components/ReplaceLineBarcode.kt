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
    // The row is re-located after the await and left alone if it was edited or removed meanwhile,
    // and the fetched value is used as-is.
    val current = if (lines.getOrNull(index) == line) index else lines.indexOf(line)
    if (current >= 0) lines[current] = line.copy(barcode = fresh)
}
