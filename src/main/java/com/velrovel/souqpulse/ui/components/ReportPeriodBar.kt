/*
 * Renders a row of report-period chips and, on demand, a date-range dialog that sends a chosen
 * range back to the caller. The period is read from PosUiState, and changes go out only through
 * onSetPeriod for presets and onSetRange for a picked range. The caller owns that state, and this
 * composable reflects it on recomposition. The only local state is whether the dialog is shown.
 * Dates cross two encodings: the picker uses UTC-midnight millis, while the range is sent as
 * device-zone start-of-day millis, and the private helpers convert between them.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.Button
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DateRangePicker
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.rememberDateRangePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velrovel.souqpulse.presentation.viewmodel.BusinessDay
import com.velrovel.souqpulse.presentation.viewmodel.PosUiState
import com.velrovel.souqpulse.presentation.viewmodel.SalesReportPeriod
import com.velrovel.souqpulse.utils.tr
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset

/**
 * The sales-report period selector: Today / 3 Days are simple presets, and the
 * last chip opens the Material3 range picker so you can pick ANY start → end date (e.g. a whole
 * year-to-date, or any month) and see exactly the sales inside that range.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReportPeriodBar(
    uiState: PosUiState,
    onSetPeriod: (SalesReportPeriod) -> Unit,
    onSetRange: (fromMs: Long, toMs: Long) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Every way of closing the dialog (confirm, the dismiss button, a dismiss request) sets this
    // back to false.
    var showPicker by remember { mutableStateOf(false) }
    // Read fresh on each recomposition, so chip highlights follow whatever the caller stores after
    // a click.
    val period = uiState.salesReportPeriod
    // The same device zone labels the stored millis and turns picked dates back into millis, so
    // both directions agree.
    val zone = ZoneId.systemDefault()

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Pairs each preset with its localized label, and a chip is selected only when the stored
        // period equals that preset exactly.
        listOf(
            SalesReportPeriod.TODAY to tr("Today", "اليوم", "আজ"),
            SalesReportPeriod.DAYS_3 to tr("3 Days", "3 أيام", "৩ দিন"),
        ).forEach { (p, label) ->
            FilterChip(
                selected = period == p,
                onClick = { onSetPeriod(p) },
                label = { Text(label, fontWeight = FontWeight.Bold) },
            )
        }
        // The last chip is the range picker. It's "selected" for any non-preset period and shows
        // the active range when one is chosen.
        val custom = period != SalesReportPeriod.TODAY && period != SalesReportPeriod.DAYS_3
        // Clicking only opens the dialog; the period changes later, when the dialog is confirmed.
        FilterChip(
            selected = custom,
            onClick = { showPicker = true },
            label = {
                val text = when (period) {
                    SalesReportPeriod.CUSTOM -> {
                        val from = localDate(zone, uiState.reportFromMillis)
                        val to = localDate(zone, uiState.reportToMillis)
                        // A one-day range shows a single date instead of the same date twice.
                        if (from == to) from.toString() else "$from → $to"
                    }
                    SalesReportPeriod.ALL_TIME ->
                        tr("All time", "كل الوقت", "সব সময়")
                    SalesReportPeriod.MONTH_1 ->
                        tr("Last 30 days", "آخر 30 يوماً", "গত ৩০ দিন")
                    SalesReportPeriod.YEAR_1 ->
                        tr("Last 12 months", "آخر 12 شهراً", "গত ১২ মাস")
                    else ->
                        tr("Pick dates", "اختر التاريخ", "তারিখ বাছুন")
                }
                Text(text, fontWeight = FontWeight.Bold)
            },
            leadingIcon = { Icon(Icons.Default.DateRange, contentDescription = null) },
        )
    }

    if (showPicker) {
        val today = LocalDate.now()
        // Day-aligned local dates for the initial picker selection. Custom bounds are shifted back
        // by the business-day offset first; otherwise today is preselected.
        val startDate = if (period == SalesReportPeriod.CUSTOM) localDate(zone, uiState.reportFromMillis - BusinessDay.offsetMs) else today
        // localDate gives the device-zone calendar day and utc re-encodes it as UTC midnight, so
        // the picker highlights that same day whatever the zone offset is.
        val endDate = if (period == SalesReportPeriod.CUSTOM) localDate(zone, uiState.reportToMillis - BusinessDay.offsetMs) else today
        // The initial selection is read only when this state is created; the state leaves
        // composition when the dialog closes and is rebuilt on the next open.
        val state = rememberDateRangePickerState(
            initialSelectedStartDateMillis = utc(startDate),
            initialSelectedEndDateMillis = utc(endDate),
        )
        // The confirm button is enabled only once a start date exists, which is why the start is
        // read with !!. With no end picked, the range collapses to the start day, so from and to
        // are the same start-of-day millis.
        DatePickerDialog(
            onDismissRequest = { showPicker = false },
            confirmButton = {
                Button(
                    onClick = {
                        val start = fromUtc(state.selectedStartDateMillis!!)
                        val end = state.selectedEndDateMillis?.let { fromUtc(it) } ?: start
                        // From the chosen start date → to the chosen end date, in the device zone.
                        onSetRange(
                            start.atStartOfDay(zone).toInstant().toEpochMilli(),
                            end.atStartOfDay(zone).toInstant().toEpochMilli(),
                        )
                        showPicker = false
                    },
                    enabled = state.selectedStartDateMillis != null,
                    shape = RoundedCornerShape(10.dp),
                ) { Text(tr("Apply", "تطبيق", "প্রয়োগ")) }
            },
            dismissButton = {
                OutlinedButton(onClick = { showPicker = false }, shape = RoundedCornerShape(10.dp)) { Text(tr("Cancel", "إلغاء", "বাতিল")) }
            },
        ) {
            DateRangePicker(state = state, modifier = Modifier.heightIn(max = 520.dp), title = {})
        }
    }
}

// Calendar date of an instant in the given zone.
private fun localDate(zone: ZoneId, ms: Long): LocalDate =
    Instant.ofEpochMilli(ms).atZone(zone).toLocalDate()

// Material3 DateRangePicker works in UTC-midnight millis; convert a calendar date to/from it.
private fun utc(d: LocalDate): Long =
    d.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()

/**
 * Inverse of utc, reading millis at UTC to recover the picker's day: N × 86,400,000 ms maps to the
 * date N days after the epoch.
 */
private fun fromUtc(ms: Long): LocalDate =
    Instant.ofEpochMilli(ms).atZone(ZoneOffset.UTC).toLocalDate()
