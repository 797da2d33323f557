/*
 * Builds a stock-change report dialog. It reads every StockUpdate once from StockUpdateStore,
 * narrows them by a chosen period and a source filter, and shows four totals above a scrolling
 * list. StockUpdatesDialog keeps all filter choices in remembered Compose state, and on each
 * recomposition it derives the date range, the filtered list and the sums again from that state.
 * SummaryBox draws one tinted total tile and UpdateRow draws one update line; both take only
 * values the dialog has already computed. parseDate is used both to build the range and to set the
 * text fields' error flags, so the two always agree on which input counts as a valid date.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velrovel.souqpulse.utils.StockUpdate
import com.velrovel.souqpulse.utils.StockUpdateStore
import com.velrovel.souqpulse.utils.tr
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

// A clear report of stock changes: what came in, what went out, across a
// period in the device's time zone. Fed entirely by StockUpdateStore.
@Composable
fun StockUpdatesDialog(onDismiss: () -> Unit) {
    // The zone is read on every recomposition. The same zone turns timestamps into local dates for
    // filtering and formats the row times, so a row's shown date always matches the day it was
    // filtered by.
    val zone = ZoneId.systemDefault()
    val today = LocalDate.now(zone)

    // Only PICK_MONTH reads month. fromText and toText start as the first day of the current month
    // and today, in ISO form, so switching to DATES shows a valid range at once.
    var period by remember { mutableStateOf(StockPeriod.THIS_MONTH) }
    var month by remember { mutableStateOf(YearMonth.from(today)) }
    var fromText by remember { mutableStateOf(today.withDayOfMonth(1).toString()) }
    var toText by remember { mutableStateOf(today.toString()) }
    // "ALL" is a sentinel that matches every update. Any other value is compared
    // case-insensitively against StockUpdate.source.
    var source by remember { mutableStateOf("ALL") }

    // remember has no keys, so the store is read once when the dialog enters composition. Updates
    // recorded while the dialog stays open do not appear until it is shown again.
    val all = remember { StockUpdateStore.all() }

    // The range is an inclusive first-to-last day pair. It is null for ALL, and also for DATES
    // when either text fails to parse. If From is later than To, minOf and maxOf swap them, so the
    // range is always ascending.
    val range: Pair<LocalDate, LocalDate>? = when (period) {
        StockPeriod.THIS_MONTH -> YearMonth.from(today).let { it.atDay(1) to it.atEndOfMonth() }
        // minusMonths wraps across years, so in January this gives December of the previous year.
        StockPeriod.LAST_MONTH -> YearMonth.from(today).minusMonths(1).let { it.atDay(1) to it.atEndOfMonth() }
        StockPeriod.PICK_MONTH -> month.atDay(1) to month.atEndOfMonth()
        StockPeriod.DATES -> {
            val f = parseDate(fromText); val t = parseDate(toText)
            if (f != null && t != null) minOf(f, t) to maxOf(f, t) else null
        }
        StockPeriod.ALL -> null
    }
    // This is true only in DATES mode with a null range. In that case the filter below rejects
    // every update, so the totals show zero and the list is empty.
    val datesInvalid = period == StockPeriod.DATES && range == null

    // Each epoch-millisecond timestamp becomes a local date in zone and is checked against the
    // inclusive range. Outside ALL, a null range fails the range != null test, so nothing passes.
    val inPeriod = all.filter { u ->
        val d = Instant.ofEpochMilli(u.atMs).atZone(zone).toLocalDate()
        (period == StockPeriod.ALL || (range != null && d in range.first..range.second)) &&
            (source == "ALL" || u.source.equals(source, true))
    }
    // Positive deltas sum into added, and negative deltas are negated into removed, so both totals
    // are non-negative. A zero delta adds to neither but still counts under Updates. For example,
    // deltas +5, -3, 0 and -2 give added 5, removed 5 and 4 updates.
    val added = inPeriod.filter { it.delta > 0 }.sumOf { it.delta }
    val removed = inPeriod.filter { it.delta < 0 }.sumOf { -it.delta }
    // The pattern carries no zone, so the value it formats must already be a zoned time; the list
    // below passes one.
    val fmt = remember { DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm") }
    val green = Color(0xFF059669)
    val red = Color(0xFFDC2626)

    CrossPlatformDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                tr("Stock updates", "\u062a\u062d\u062f\u064a\u062b\u0627\u062a \u0627\u0644\u0645\u062e\u0632\u0648\u0646",
                    "\u09b8\u09cd\u099f\u0995 \u0986\u09aa\u09a1\u09c7\u099f"),
                fontWeight = FontWeight.ExtraBold
            )
        },
        content = {
            Column(
                modifier = Modifier.widthIn(min = 520.dp).fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Tapping a chip only sets period, and the next recomposition recomputes range and
                // inPeriod. Text typed for DATES is kept when switching away and back.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    listOf(
                        StockPeriod.THIS_MONTH to tr("This month", "\u0647\u0630\u0627 \u0627\u0644\u0634\u0647\u0631", "\u098f\u0987 \u09ae\u09be\u09b8"),
                        StockPeriod.LAST_MONTH to tr("Last month", "\u0627\u0644\u0634\u0647\u0631 \u0627\u0644\u0645\u0627\u0636\u064a", "\u0997\u09a4 \u09ae\u09be\u09b8"),
                        StockPeriod.PICK_MONTH to tr("Pick a month", "\u0627\u062e\u062a\u0631 \u0634\u0647\u0631\u0627\u064b", "\u09ae\u09be\u09b8 \u09ac\u09be\u099b\u09c1\u09a8"),
                        StockPeriod.DATES to tr("Between dates", "\u0628\u064a\u0646 \u062a\u0627\u0631\u064a\u062e\u064a\u0646", "\u09a4\u09be\u09b0\u09bf\u0996 \u09a5\u09c7\u0995\u09c7 \u09a4\u09be\u09b0\u09bf\u0996"),
                        StockPeriod.ALL to tr("All time", "\u0643\u0644 \u0627\u0644\u0623\u0648\u0642\u0627\u062a", "\u09b8\u09ac \u09b8\u09ae\u09af\u09bc"),
                    ).forEach { (p, label) ->
                        FilterChip(selected = period == p, onClick = { period = p },
                            label = { Text(label, fontWeight = FontWeight.SemiBold) })
                    }
                }
                if (period == StockPeriod.PICK_MONTH) {
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        // The arrows move month by one in either direction with no bound, so
                        // future months can be chosen and simply show no updates.
                        IconButton(onClick = { month = month.minusMonths(1) }) { Text("<") }
                        // The month name always uses Locale.ENGLISH, whichever strings tr picks
                        // for the other labels.
                        Text(
                            month.month.getDisplayName(java.time.format.TextStyle.FULL, Locale.ENGLISH) +
                                " ${month.year}",
                            modifier = Modifier.widthIn(min = 160.dp),
                            fontWeight = FontWeight.ExtraBold, fontSize = 18.sp
                        )
                        IconButton(onClick = { month = month.plusMonths(1) }) { Text(">") }
                    }
                }
                if (period == StockPeriod.DATES) {
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        // Input is cut to 10 characters, the length of yyyy-MM-dd. isError calls
                        // parseDate again on every recomposition, using the same rule that builds
                        // the range.
                        OutlinedTextField(
                            value = fromText, onValueChange = { fromText = it.take(10) },
                            modifier = Modifier.weight(1f),
                            label = { Text(tr("From (yyyy-MM-dd)", "\u0645\u0646", "\u09b6\u09c1\u09b0\u09c1")) },
                            isError = parseDate(fromText) == null,
                            singleLine = true, shape = RoundedCornerShape(10.dp)
                        )
                        OutlinedTextField(
                            value = toText, onValueChange = { toText = it.take(10) },
                            modifier = Modifier.weight(1f),
                            label = { Text(tr("To (yyyy-MM-dd)", "\u0625\u0644\u0649", "\u09b6\u09c7\u09b7")) },
                            isError = parseDate(toText) == null,
                            singleLine = true, shape = RoundedCornerShape(10.dp)
                        )
                    }
                }
                // This shows when either field fails to parse; each field's own error state marks
                // which one.
                if (datesInvalid) {
                    Text(tr("Write both dates like 2026-11-25.",
                        "\u0627\u0643\u062a\u0628 \u0627\u0644\u062a\u0627\u0631\u064a\u062e\u064a\u0646 \u0645\u062b\u0644 2026-11-25.",
                        "\u09a6\u09c1\u099f\u09cb \u09a4\u09be\u09b0\u09bf\u0996 \u098f\u09ad\u09be\u09ac\u09c7 \u09b2\u09bf\u0996\u09c1\u09a8: 2026-11-25\u0964"),
                        color = red, style = MaterialTheme.typography.bodySmall)
                }

                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // The key, not the label, is stored in source and compared with
                    // StockUpdate.source. A key that matches no stored source string leaves the
                    // list empty.
                    listOf("ALL" to tr("All kinds", "\u0627\u0644\u0643\u0644", "\u09b8\u09ac \u09a7\u09b0\u09a8"),
                        "Purchase" to tr("Purchases", "\u0627\u0644\u0645\u0634\u062a\u0631\u064a\u0627\u062a", "\u09aa\u09be\u09b0\u099a\u09c7\u099c"),
                        "Edited item" to tr("Edited item", "\u062a\u0639\u062f\u064a\u0644 \u0635\u0646\u0641", "\u098f\u09a1\u09bf\u099f \u0995\u09b0\u09be"),
                        "New item" to tr("New item", "\u0635\u0646\u0641 \u062c\u062f\u064a\u062f", "\u09a8\u09a4\u09c1\u09a8 \u0986\u0987\u099f\u09c7\u09ae"),
                    ).forEach { (k, label) ->
                        FilterChip(selected = source == k, onClick = { source = k },
                            label = { Text(label) })
                    }
                }

                // The report header: the numbers that matter.
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp),
                    modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                    verticalAlignment = Alignment.Top) {
                    // The Row's IntrinsicSize.Min height, together with each tile's fillMaxHeight,
                    // makes all four tiles as tall as the tallest one.
                    SummaryBox(tr("Updates", "\u0627\u0644\u062a\u062d\u062f\u064a\u062b\u0627\u062a", "\u0986\u09aa\u09a1\u09c7\u099f"),
                        inPeriod.size.toString(), MaterialTheme.colorScheme.primary, Modifier.weight(1f).fillMaxHeight())
                    // Items counts distinct productId values, so several updates to one product
                    // count as one item.
                    SummaryBox(tr("Items", "\u0627\u0644\u0623\u0635\u0646\u0627\u0641", "\u0986\u0987\u099f\u09c7\u09ae"),
                        inPeriod.map { it.productId }.distinct().size.toString(),
                        Color(0xFF0E7490), Modifier.weight(1f).fillMaxHeight())
                    SummaryBox(tr("Pieces added", "\u0642\u0637\u0639 \u0645\u0636\u0627\u0641\u0629", "\u09aa\u09bf\u09b8 \u09af\u09cb\u0997"),
                        "+$added", green, Modifier.weight(1f).fillMaxHeight())
                    // The prefix mirrors the "+" shown on added. removed is never negative, so it
                    // never shows a double sign.
                    SummaryBox(tr("Pieces taken off", "\u0642\u0637\u0639 \u0645\u062e\u0635\u0648\u0645\u0629", "\u09aa\u09bf\u09b8 \u0995\u09ae\u09c7\u099b\u09c7"),
                        "\u2212$removed", red, Modifier.weight(1f).fillMaxHeight())
                }

                // The empty message sits above the list. The LazyColumn below is still composed,
                // but with no rows.
                if (inPeriod.isEmpty()) {
                    Text(tr("No stock updates in this period.",
                        "\u0644\u0627 \u062a\u0648\u062c\u062f \u062a\u062d\u062f\u064a\u062b\u0627\u062a \u0645\u062e\u0632\u0648\u0646 \u0641\u064a \u0647\u0630\u0647 \u0627\u0644\u0641\u062a\u0631\u0629.",
                        "\u098f\u0987 \u09b8\u09ae\u09af\u09bc\u09c7 \u0995\u09cb\u09a8\u09cb \u09b8\u09cd\u099f\u0995 \u0986\u09aa\u09a1\u09c7\u099f \u09a8\u09c7\u0987\u0964"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(vertical = 14.dp))
                }

                // heightIn caps the list's height so a long history scrolls inside the dialog
                // instead of growing it. Rows appear in the order StockUpdateStore.all() returns
                // them; nothing here sorts them.
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().heightIn(max = 340.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp)
                ) {
                    // The time string is formatted here with the dialog's zone and formatter, then
                    // passed to UpdateRow already rendered.
                    items(inPeriod) { u ->
                        UpdateRow(u, fmt.format(Instant.ofEpochMilli(u.atMs).atZone(zone)), green, red)
                    }
                }
            }
        },
        confirmButton = { Button(onClick = onDismiss) { Text("OK") } }
    )
}

/**
 * The fill and border use the same color at two alpha levels, so one color argument tints the
 * whole tile. The caller's modifier supplies its weight and height.
 */
@Composable
private fun SummaryBox(label: String, value: String, color: Color, modifier: Modifier) {
    Surface(modifier = modifier, shape = RoundedCornerShape(12.dp),
        color = color.copy(alpha = 0.10f), border = BorderStroke(1.dp, color.copy(alpha = 0.35f))) {
        Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
            Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium, maxLines = 1)
            Text(value, color = color, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1)
        }
    }
}

/**
 * The title falls back to the barcode when the name is blank.
 */
@Composable
private fun UpdateRow(u: StockUpdate, time: String, green: Color, red: Color) {
    Column {
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    u.name.ifBlank { u.barcode }, fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis
                )
                // Blank fields are dropped before joining, so missing source or by values leave no
                // empty separators.
                Text(
                    listOf(time, u.barcode, u.source, u.by)
                        .filter { it.isNotBlank() }.joinToString("  \u00b7  "),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1, overflow = TextOverflow.Ellipsis
                )
            }
            // This shows the quantity before and after the change, while the next Text shows the
            // signed difference.
            Text(
                "${u.before} \u2192 ${u.after}",
                modifier = Modifier.padding(end = 12.dp),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // Only positive deltas get "+" and the green color. Anything else, zero included,
            // takes the other branch and shows the absolute value with the minus prefix in red.
            Text(
                (if (u.delta > 0) "+${u.delta}" else "\u2212${kotlin.math.abs(u.delta)}"),
                fontWeight = FontWeight.ExtraBold, fontSize = 16.sp,
                color = if (u.delta > 0) green else red
            )
        }
        // The divider sits inside each row's Column, so every row, including the last, ends with a
        // line.
        HorizontalDivider(
            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)
        )
    }
}

/**
 * LocalDate.parse expects ISO yyyy-MM-dd after trimming. Any exception, including one for a day
 * that does not exist in its month, becomes null, and callers treat null as invalid input.
 */
private fun parseDate(t: String): LocalDate? =
    runCatching { LocalDate.parse(t.trim()) }.getOrNull()
