/*
 * Renders one return line as a row with product text on the left and, on the right, either a
 * returned label or controls that set how many units to return. Those controls never change q
 * themselves; they write the new count into the caller's qty map under the item's id. Every write
 * keeps the count within 0 to line.remaining.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velrovel.souqpulse.domain.model.Returns
import com.velrovel.souqpulse.utils.tr

/**
 * One line of a return: product info plus a quantity stepper, or a
 * "Returned" label once nothing remains to return.
 */
@Composable
internal fun ReturnLineContent(
    line: Returns.Line,
    qty: SnapshotStateMap<Long, Int>,
    q: Int,
    money: (Double) -> String,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1f gives the text column all leftover width, so the controls keep their natural
        // size and a long name is cut with an ellipsis.
        Column(Modifier.weight(1f)) {
            Text(line.item.product.name, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // listOfNotNull drops a blank barcode and a zero already-returned count, so with no
            // barcode and nothing returned the caption shows only price and sold, joined by middle
            // dots.
            Text(
                listOfNotNull(
                    line.item.product.barcode.takeIf { it.isNotBlank() },
                    money(line.item.unitPrice),
                    tr("sold", "مباع", "বিক্রি") + " " + line.sold,
                    if (line.alreadyReturned > 0) tr(
                        "returned",
                        "مرتجع",
                        "রিটার্ন"
                    ) + " " + line.alreadyReturned else null
                ).joinToString("  ·  "),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontFamily = FontFamily.Default,
                style = MaterialTheme.typography.labelSmall
            )
        }
        // A remaining count of zero swaps the stepper for the label, so no quantity can be chosen.
        if (line.remaining == 0) {
            Text(
                tr("Returned", "مرتجع", "রিটার্ন হয়েছে"),
                color = ReturnRed,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelMedium
            )
        } else {
            // Minus is disabled at zero, and coerceAtLeast(0) also keeps the written value from
            // going negative; for example q 3 writes 2.
            IconButton(onClick = { qty[line.item.id] = (q - 1).coerceAtLeast(0) }, enabled = q > 0) {
                Icon(Icons.Default.Remove, null)
            }
            // The minimum width reserves room for the count.
            Text(
                "$q",
                modifier = Modifier.widthIn(min = 28.dp),
                fontSize = 18.sp,
                fontWeight = FontWeight.ExtraBold
            )
            // Plus is capped at line.remaining; with remaining 4 and q 4 it is disabled.
            IconButton(onClick = { qty[line.item.id] = (q + 1).coerceAtMost(line.remaining) }, enabled = q < line.remaining) {
                Icon(Icons.Default.Add, null)
            }
            // Sets the full remaining count in one tap, replacing whatever q was.
            TextButton(onClick = { qty[line.item.id] = line.remaining }) {
                Text(tr("All", "الكل", "সব"))
            }
        }
    }
}
