/*
 * Provides a pill-shaped chip that shows whether a manual sale time is set, and a dialog for
 * choosing that time as a date plus an HH:MM time. The caller owns the timestamp: the chip only
 * reports taps and clears, and the dialog returns its result through onConfirm. The dialog passes
 * epoch milliseconds when Apply is pressed, or null when "Use now" is pressed. Both pieces use the
 * same orange pair to mark an active override, so the chip and the dialog look alike.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velrovel.souqpulse.utils.AppLanguage
import com.velrovel.souqpulse.utils.CurrencyUtils
import com.velrovel.souqpulse.utils.ProductDates
import com.velrovel.souqpulse.utils.tr

/**
 * Strong accent for the icon, text, border and Apply button whenever an override is active.
 */
private val SaleDateOrange = Color(0xFFD97706)
/**
 * Soft fill used behind the chip only while a manual time is set.
 */
private val SaleDateOrangeSoft = Color(0xFFFFF4E0)

/**
 * Chip showing the manual sale time. With no time set it reads "Date: now";
 * once a time is set it shows the chosen stamp and, when [onClear] is given,
 * an × that drops the override.
 */
@Composable
fun SaleDateChip(
    manualSaleTime: Long?,
    language: AppLanguage,
    onClick: () -> Unit,
    onClear: (() -> Unit)?
) {
    // This one flag drives the chip's fill, border, icon tint, text, end padding and whether the
    // clear icon appears.
    val overridden = manualSaleTime != null
    // The surface is clipped to the same pill shape it draws, so the click ripple stays inside the
    // rounded outline.
    Surface(
        modifier = Modifier.clip(RoundedCornerShape(50)).clickable(onClick = onClick),
        shape = RoundedCornerShape(50),
        color = if (overridden) SaleDateOrangeSoft else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f),
        border = androidx.compose.foundation.BorderStroke(
            1.dp,
            if (overridden) SaleDateOrange else MaterialTheme.colorScheme.outlineVariant
        )
    ) {
        // End padding drops from 10dp to 4dp only when the clear icon is shown, since that icon
        // adds 3dp of inner padding of its own.
        Row(
            modifier = Modifier.padding(start = 10.dp, end = if (overridden && onClear != null) 4.dp else 10.dp, top = 4.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Icon(
                Icons.Filled.CalendarMonth, null,
                modifier = Modifier.size(16.dp),
                tint = if (overridden) SaleDateOrange else MaterialTheme.colorScheme.primary
            )
            // The !! cannot fail because this branch runs only when overridden is true, and the
            // formatted stamp is cut to its first 16 characters.
            Text(
                if (overridden) CurrencyUtils.formatTimestamp(manualSaleTime!!).take(16)
                else tr(language, "Date: now", "التاريخ: الآن", "তারিখ: এখন"),
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.Bold,
                color = if (overridden) SaleDateOrange else MaterialTheme.colorScheme.onSurfaceVariant
            )
            // The clear icon has its own clickable, so a tap on it goes to onClear rather than to
            // the chip's onClick. If onClear is null, an override shows without any way to clear
            // it from the chip.
            if (overridden && onClear != null) {
                Icon(
                    Icons.Filled.Close,
                    tr(language, "Back to now", "العودة إلى الآن", "এখনকার সময়ে ফিরুন"),
                    modifier = Modifier
                        .size(22.dp)
                        .clip(RoundedCornerShape(50))
                        .clickable(onClick = onClear)
                        .padding(3.dp),
                    tint = SaleDateOrange
                )
            }
        }
    }
}

/**
 * Dialog to back-date a sale or, with [purchase], a purchase. Date + time text
 * fields, quick date chips and a note on how long the date stays on. Future
 * times are rejected; when a date is already set, a button clears it.
 */
@Composable
fun SaleDateDialog(
    current: Long?,
    onConfirm: (Long?) -> Unit,
    onDismiss: () -> Unit,
    purchase: Boolean = false
) {
    // The same zone turns the stored millis into fields and the edited fields back into millis. An
    // unedited value therefore returns unchanged apart from its seconds.
    val zone = java.time.ZoneId.systemDefault()
    // With no current value the fields start at the present moment. Seconds and sub-second parts
    // are dropped later, because the time field keeps only hour and minute.
    val initial = current?.let {
        java.time.Instant.ofEpochMilli(it).atZone(zone).toLocalDateTime()
    } ?: java.time.LocalDateTime.now()
    // Because remember has no key, the fields are seeded only on first composition, and a later
    // change to current does not reset what the user typed.
    var date by remember { mutableStateOf(initial.toLocalDate().toString()) }
    // Locale.US keeps the digits ASCII so the time regex below can match them. For example, hour 9
    // and minute 5 become "09:05".
    var time by remember { mutableStateOf("%02d:%02d".format(java.util.Locale.US, initial.hour, initial.minute)) }

    // Any text that ProductDates.parse cannot read gives null, which in turn makes chosen null and
    // disables Apply.
    val parsedDate = ProductDates.parse(date)
    // The hour takes one or two digits and the minute exactly two, after trimming. "7:30" gives
    // 07:30, while "24:00" and "12:60" fail the range check and "7:3" fails to match.
    val parsedTime = Regex("""^(\d{1,2}):(\d{2})$""").find(time.trim())?.let {
        val h = it.groupValues[1].toInt()
        val m = it.groupValues[2].toInt()
        if (h in 0..23 && m in 0..59) java.time.LocalTime.of(h, m) else null
    }
    // A moment exists only when both parts parse. Apply is enabled only when it exists and is not
    // too far in the future, so onConfirm never gets a bad or future value from that button.
    val chosen = if (parsedDate != null && parsedTime != null)
        java.time.LocalDateTime.of(parsedDate, parsedTime).atZone(zone).toInstant().toEpochMilli()
    else null
    // Times up to one minute ahead of the clock still count as now.
    val inFuture = chosen != null && chosen > System.currentTimeMillis() + 60_000

    CrossPlatformDialog(
        onDismissRequest = onDismiss,
        icon = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.CalendarMonth, null,
                    modifier = Modifier.padding(end = 8.dp), tint = SaleDateOrange)
                Column {
                    // The title and subtitle switch between the sale and purchase wording based on
                    // the purchase flag alone.
                    Text(
                        if (purchase) tr("Purchase date & time", "تاريخ ووقت الشراء", "মাল কেনার তারিখ ও সময়")
                        else tr("Sale date & time", "تاريخ ووقت البيع", "বিক্রির তারিখ ও সময়"),
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        if (purchase) tr(
                            "Goods entered late — the purchase, its PDF and any cash paid count on this day",
                            "بضاعة أُدخلت متأخرة — يُحسب الشراء وملف PDF والمبلغ النقدي في هذا اليوم",
                            "মাল পরে তুলছেন — কেনা, PDF আর ক্যাশ থেকে দেওয়া টাকা এই দিনের হিসাবে যাবে"
                        ) else tr(
                            "For entering old bills — the sale is printed and counted on this day",
                            "لإدخال الفواتير القديمة — تُطبع وتُحسب في هذا اليوم",
                            "পুরনো বিল তোলার জন্য — বিলে এই তারিখ ছাপা হবে আর এই দিনের হিসাবে যোগ হবে"
                        ),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        },
        content = {
            Column(
                modifier = Modifier.widthIn(min = 420.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The date field gets weight 1.4 against the time field's 1, so the date takes
                    // the larger share of the row.
                    ProductDateField(
                        tr("Date", "التاريخ", "তারিখ"), date, { date = it },
                        modifier = Modifier.weight(1.4f)
                    )
                    // An edit is rejected whole if it would exceed five characters or add anything
                    // other than a digit or a colon. For example, "12:345" never reaches the
                    // state. isError then flags any remaining text the regex cannot accept, such
                    // as "1:2:".
                    OutlinedTextField(
                        value = time,
                        onValueChange = { v -> if (v.length <= 5 && v.all { it.isDigit() || it == ':' }) time = v },
                        modifier = Modifier.weight(1f),
                        label = { Text(tr("Time", "الوقت", "সময়")) },
                        placeholder = { Text("HH:MM") },
                        leadingIcon = { Icon(Icons.Filled.Schedule, null) },
                        isError = parsedTime == null,
                        keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(
                            keyboardType = androidx.compose.ui.text.input.KeyboardType.Number
                        ),
                        singleLine = true
                    )
                }
                // Each quick chip sets the date text to an ISO date and leaves the time unchanged.
                // A chip shows as selected whenever the typed date equals its day, so typing a
                // matching date lights it as well.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // today is read again on every recomposition, so the chips follow the device
                    // clock if the dialog stays open past midnight.
                    val today = java.time.LocalDate.now()
                    listOf(
                        tr("Today", "اليوم", "আজ") to today,
                        tr("Yesterday", "أمس", "গতকাল") to today.minusDays(1),
                        tr("2 days ago", "قبل يومين", "২ দিন আগে") to today.minusDays(2)
                    ).forEach { (label, d) ->
                        FilterChip(
                            selected = parsedDate == d,
                            onClick = { date = d.toString() },
                            label = { Text(label) }
                        )
                    }
                }
                // The warning appears only for a parsed future moment. Unparsable input is marked
                // only by the fields' own error state.
                if (inFuture) {
                    Text(
                        tr(
                            "A future date cannot be used",
                            "لا يمكن استخدام تاريخ في المستقبل",
                            "ভবিষ্যতের তারিখ দেওয়া যাবে না"
                        ),
                        color = MaterialTheme.colorScheme.error,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // This note is text only; the behaviour it describes lies with the callers.
                Text(
                    if (purchase) tr(
                        "Stays on for every purchase until you press ✕ on the date or close this page.",
                        "يبقى مفعّلاً لكل شراء حتى تضغط ✕ على التاريخ أو تغلق هذه الصفحة.",
                        "তারিখের ✕ চাপা বা এই পাতা বন্ধ না করা পর্যন্ত সব কেনা এই তারিখে হবে।"
                    ) else tr(
                        "Stays on for every sale until you press ✕ on the date in the cart " +
                            "(admin PIN needed).",
                        "يبقى مفعّلاً لكل عملية بيع حتى تضغط ✕ على التاريخ في السلة " +
                            "(يتطلب رمز المدير).",
                        "কার্টে তারিখের ✕ না চাপা পর্যন্ত সব বিক্রি এই তারিখে হবে (অ্যাডমিন পিন লাগবে)।"
                    ),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        },
        confirmButton = {
            Button(
                onClick = { onConfirm(chosen) },
                enabled = chosen != null && !inFuture,
                colors = ButtonDefaults.buttonColors(containerColor = SaleDateOrange, contentColor = Color.White),
                shape = RoundedCornerShape(10.dp)
            ) { Text(tr("Apply", "تطبيق", "প্রয়োগ"), fontWeight = FontWeight.Bold) }
        },
        dismissButton = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // "Use now" is offered only when an override already exists. It sends null through
                // onConfirm so the caller drops the manual time.
                if (current != null) TextButton(onClick = { onConfirm(null) }) {
                    Text(tr("Use now", "استخدام الآن", "এখনই ব্যবহার"))
                }
                // Cancel calls only onDismiss, so the caller's current value stays as it was.
                OutlinedButton(onClick = onDismiss, shape = RoundedCornerShape(10.dp)) {
                    Text(tr("Cancel", "إلغاء", "বাতিল"))
                }
            }
        }
    )
}
