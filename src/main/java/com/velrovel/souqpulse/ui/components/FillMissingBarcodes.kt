/*
 * Swaps each placeholder barcode on a purchase list for a freshly fetched one, writing back
 * through the observable list so every change is seen.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.velrovel.souqpulse.domain.model.PurchaseLine

/**
 * Fills only placeholder rows (`NOBC-…`); a scanned or real barcode is never replaced.
 *
 * A candidate is accepted only if it is not blank and not already used by another row in [lines].
 * Otherwise another one is fetched; a blank fetch stops the whole fill.
 */
internal suspend fun fillMissingBarcodes(
    lines: SnapshotStateList<PurchaseLine>,
    newBarcode: suspend () -> String,
) {
    for (i in lines.indices) {
        if (!lines[i].barcode.startsWith("NOBC-")) continue
        var candidate = newBarcode()
        // Every row is checked, so a code given to an earlier row in this loop is rejected too;
        // with fetches "A", "A", "", two placeholders get "A" then stop.
        while (candidate.isBlank() || lines.any { it.barcode == candidate }) {
            val next = newBarcode()
            // Rows after this point keep their placeholders.
            if (next.isBlank()) return      // no fresh barcode available — stop rather than spin forever
            candidate = next
        }
        lines[i] = lines[i].copy(barcode = candidate)
    }
}
