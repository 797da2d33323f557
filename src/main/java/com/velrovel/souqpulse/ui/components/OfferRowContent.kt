/*
 * Renders one offer as a full-width row: a bold title with a tinted tag, a one-line summary of
 * dates and items, and buttons that pass the offer back through the supplied callbacks. The class
 * is itself a composable function value, so a caller builds it with the offer, dates, tag colour
 * and label, then invokes it during composition.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velrovel.souqpulse.domain.model.Offer
import com.velrovel.souqpulse.utils.tr

import java.time.LocalDate

internal class OfferRowContent(
    private val onOpen: (Offer) -> Unit, private val offer: Offer,
    private val onNewLike: (Offer) -> Unit, private val end: LocalDate?,
    private val today: LocalDate, private val onStop: (Offer) -> Unit,
    private val color: Color, private val label: String
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // Weight 1 gives this column only the width left after the buttons are measured, so
            // long text is cut short instead of pushing the buttons out.
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(offer.title, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.width(8.dp))
                    // A 50 percent corner radius makes a pill, filled with the tag colour at 12%
                    // alpha behind the label.
                    Surface(shape = RoundedCornerShape(50), color = color.copy(alpha = 0.12f)) {
                        OfferTag(label, color)
                    }
                }
                // Lists only the first three item names and adds an ellipsis when more exist; with
                // five items the count reads 5 and three names follow.
                Text("${offer.startDate} → ${offer.endDate}  ·  ${offer.items.size} ${tr("items", "أصناف", "টি আইটেম")}  ·  ${offer.items.take(3).joinToString(", ") { it.name }}${if (offer.items.size > 3) "…" else ""}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            TextButton(onClick = { onOpen(offer) }) {
                OpenLabel()
            }
            TextButton(onClick = { onNewLike(offer) }) {
                NewLikeLabel()
            }
            // An end equal to today still shows Stop, because isAfter is false for equal dates; a
            // null end never hides it.
            if (offer.active && (end == null || !today.isAfter(end))) {
                TextButton(onClick = { onStop(offer) }) {
                    StopLabel()
                }
            }
        }
    }
}
