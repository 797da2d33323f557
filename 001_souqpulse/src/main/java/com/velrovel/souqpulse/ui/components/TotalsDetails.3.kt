/*
 * Builds the body of a totals detail dialog and its close button. The body stacks an optional
 * note, an empty-period message, a height-capped scrolling list of line rows and a grand-total
 * row. The rows come from linesContent, which adds items straight into the list's scope.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velrovel.souqpulse.utils.tr

/* ───────── the body ───────── */

@Composable
private fun TotalsDetailContent(note: String, lines: List<Line>, currency: String,
                                totalLabel: String, total: Double) {
    // The column fills the width it is offered but never goes below 460dp, so a narrow parent
    // forces it wider.
    Column(
        modifier = Modifier
            .widthIn(min = 460.dp)
            .fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // A blank or whitespace-only note adds no text and no spacing slot.
        if (note.isNotBlank()) {
            Text(note, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }

        // The empty message does not replace the list or the total row. Both still render below
        // it, so the total shows even with no lines.
        if (lines.isEmpty()) {
            Text(tr("Nothing in this period.", "لا شيء في هذه الفترة.",
                    "\u098f\u0987 \u09b8\u09ae\u09af\u09bc\u09c7 \u0995\u09bf\u099b\u09c1 \u09a8\u09c7\u0987\u0964"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(vertical = 12.dp))
        }

        // Line rows, capped in height so the dialog keeps a bounded size.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 420.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            // The LazyListScope receiver is passed as this, so linesContent adds its rows into
            // this list.
            linesContent(lines, currency, this)
        }

        // Grand-total strip.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Weight 1f lets the label take all the leftover width, which pushes the amount to the
            // row's end.
            Text(totalLabel, modifier = Modifier.weight(1f), fontWeight = FontWeight.ExtraBold)
            // Only a genuine negative (below rounding noise) gets “−”.
            val totText = ((if (total < -0.0005) "\u2212 " else "") + money(currency, total))
            // For example, a total of -0.0004 shows no sign, while -0.01 is prefixed with "− ".
            Text(
                totText,
                fontSize = 20.sp,
                fontWeight = FontWeight.ExtraBold
            )
        }
    }
}

/* ───────── dialog buttons ───────── */

@Composable
private fun DismissButton(onDismiss: () -> Unit) {
    // Closing is left to the caller through onDismiss; the button holds no state.
    Button(onClick = onDismiss) { Text(tr("Close", "إغلاق", "বন্ধ")) }
}
