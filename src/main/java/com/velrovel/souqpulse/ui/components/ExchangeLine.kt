/*
 * Renders one sale line of a return screen with a stepper that records how many units go back. The
 * caller passes the shared map and the current count q, and invoke draws from them; clicks only
 * write the new count into the map under the item's id. The shown count changes only when the
 * caller rebuilds this line with the updated q.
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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velrovel.souqpulse.domain.model.Returns
import com.velrovel.souqpulse.utils.tr

// One returnable line: item name with a sold/returned summary and a minus/count/plus quantity stepper capped at
// line.remaining. Stepper clicks write the new qty into [back].
internal class ExchangeLine(
    private val back: SnapshotStateMap<Long, Int>,
    private val line: Returns.Line,
    private val q: Int,
    private val money: (Double) -> String
) {
    @Composable
    operator fun invoke() {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weight 1f gives the text column all leftover width, so the stepper stays at the
                // right edge and long names are cut by the ellipsis.
                Column(Modifier.weight(1f)) {
                    Text(line.item.product.name, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // The returned part appears only when alreadyReturned is above zero, so a
                    // fresh line with 5 sold shows just the price and sold 5.
                    Text(
                        "${money(line.item.unitPrice)}  ·  " +
                            "${tr("sold", "مباع", "বিক্রি")} ${line.sold}" +
                            (if (line.alreadyReturned > 0) "  ·  ${tr("returned", "مرتجع", "ফেরত")} ${line.alreadyReturned}" else ""),
                        style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // With nothing left to return, a fixed label replaces the stepper, so no count can
                // be written for this item.
                if (line.remaining == 0) Text(tr("Returned", "مرتجع", "ফেরত হয়েছে"), color = ReturnRed, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
                else {
                    // Disabled at q = 0, and the clamp keeps the stored count from going below
                    // zero; q = 1 becomes 0.
                    IconButton({ back[line.item.id] = (q - 1).coerceAtLeast(0) }, enabled = q > 0) { Icon(Icons.Filled.Remove, null) }
                    // The minimum width keeps the count slot from shrinking for single digits.
                    Text(q.toString(), fontWeight = FontWeight.ExtraBold, fontSize = 18.sp, modifier = Modifier.widthIn(min = 24.dp))
                    // With remaining = 3 and q = 2, a click stores 3 and then disables this
                    // button.
                    IconButton({ back[line.item.id] = (q + 1).coerceAtMost(line.remaining) }, enabled = q < line.remaining) { Icon(Icons.Filled.Add, null) }
                }
            }
        }
}
