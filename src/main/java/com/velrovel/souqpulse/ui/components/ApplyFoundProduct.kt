/*
 * Looks up a scanned or typed code and fills the row at index from the product found, or just
 * records the code when none matches.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.velrovel.souqpulse.domain.model.Product
import com.velrovel.souqpulse.domain.model.PurchaseLine

/**
 * Stamps a found product's id, barcode and prices onto a purchase line.
 * An unknown code only sets the line's barcode.
 */
internal suspend fun applyFoundProduct(
    findProduct: suspend (String) -> Product?,
    code: String,
    lines: SnapshotStateList<PurchaseLine>,
    index: Int,
    line: PurchaseLine,
) {
    val p = findProduct(code)
    // The row is re-located after the lookup and left alone if it was edited or removed meanwhile.
    val current = if (lines.getOrNull(index) == line) index else lines.indexOf(line)
    if (current < 0) return
    lines[current] = if (p != null) {
        // Barcode comes from the product, not from code; cost and list price are always replaced.
        // A line sell price of 10.0 stays, while 0.0 becomes the product's price.
        line.copy(
            productId = p.id,
            barcode = p.barcode,
            // a sell price already typed on the line is kept; otherwise the product's price is used
            sellPrice = if (line.sellPrice > 0.0) line.sellPrice else p.price,
            prevCost = p.costPrice,
            prevSell = p.price,
        )
    } else line.copy(barcode = code)
}
