/*
 * Draws one row of a due-payment reminder list for a customer: an initial avatar, the name with a
 * badge and phone, the amount owed looked up in dues, and controls chosen by state. Pressing Send
 * or Skip records true or false in the shared done map under the customer's id, then calls onSend
 * or onSkip. The row writes done but reads only state, so its controls change only when the caller
 * passes in a new state.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velrovel.souqpulse.domain.model.Customer
import com.velrovel.souqpulse.utils.tr

@Composable
internal fun DueReminderRow(
    c: Customer,
    dues: Map<Long, Double>,
    money: (Double) -> String,
    fg: Color,
    bg: Color,
    badge: String,
    state: Boolean?,
    done: SnapshotStateMap<Long, Boolean>,
    onSend: (Customer) -> Unit,
    onSkip: (Customer) -> Unit
) {
    Row(
        Modifier.padding(start = 12.dp, end = 8.dp, top = 10.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Avatar
        Box(
            Modifier.size(38.dp).clip(CircleShape).background(bg),
            contentAlignment = Alignment.Center
        ) {
            // take(1) yields the first character, or an empty string for an empty name, in which
            // case the avatar shows only its bg circle.
            Text(c.name.take(1).uppercase(), color = fg, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives this column the width left after the amount and controls, so a long
        // name is ellipsized instead of pushing them off the row.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(c.name, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Receives the same fg and bg as the avatar, so both use one color pair.
                Badge(badge, fg, bg)
                Text(c.phone, style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1)
            }
        }
        // A customer with no entry in dues shows money(0.0) rather than failing the lookup.
        Text(money(dues[c.id] ?: 0.0), color = DueAmber, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.width(8.dp))
        // true = sent, false = skipped, null = still pending
        when (state) {
            true -> Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.CheckCircle, null, tint = DueGreen)
                // Tapping Sent calls onSend again without writing done, so the row stays in the
                // sent state.
                TextButton(onClick = { onSend(c) }) { Text("  Sent") }
            }
            false -> Text(tr("Skipped", "\u062a\u0645 \u0627\u0644\u062a\u062e\u0637\u064a", "\u09ac\u09be\u09a6"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium)
            null -> Row(verticalAlignment = Alignment.CenterVertically) {
                // done is written before the callback, so by the time onSkip runs the map already
                // holds false for this customer's id.
                TextButton(onClick = { done[c.id] = false; onSkip(c) }) { Text("Skip") }
                // Same order as Skip: done[c.id] becomes true first, then onSend runs with the
                // customer.
                Button(
                    onClick = { done[c.id] = true; onSend(c) },
                    shape = RoundedCornerShape(10.dp),
                    contentPadding = PaddingValues(horizontal = 12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = WhatsAppGreen, contentColor = Color.White)
                ) { Text("Send") }
            }
        }
    }
}
