/*
 * The customers due a payment reminder today (DueRemindersToday: pay-by date reached, still owing,
 * not reminded lately), each with Send (the reminder card and text over WhatsApp) and Skip. What
 * was sent or skipped is kept while the dialog is open; a sent reminder is also noted on the
 * customer, so they leave the list until the repeat interval has passed.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velrovel.souqpulse.domain.model.Customer
import com.velrovel.souqpulse.domain.model.DueReminders
import com.velrovel.souqpulse.presentation.viewmodel.PosSettings
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel
import com.velrovel.souqpulse.presentation.viewmodel.dueRemindersToday
import com.velrovel.souqpulse.utils.CurrencyUtils
import com.velrovel.souqpulse.utils.LocalAppLanguage
import com.velrovel.souqpulse.utils.tr
import kotlinx.coroutines.launch

@Composable
internal fun DueRemindersDialog(
    viewModel: PosViewModel,
    customers: List<Customer>,
    dues: Map<Long, Double>,
    settings: PosSettings,
    onDismiss: () -> Unit
) {
    val lang = LocalAppLanguage.current
    val scope = rememberCoroutineScope()
    val money = { v: Double -> CurrencyUtils.formatAmount(v, settings.currencySymbol) }
    // true = sent, false = skipped; the list itself is taken once, so a sent row stays in view.
    val done = remember { mutableStateMapOf<Long, Boolean>() }
    val list = remember { dueRemindersToday(customers, dues, settings) }
    val status = remember { mutableStateOf<String?>(null) }

    CrossPlatformDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(tr("Payment reminders", "تذكيرات الدفع", "পেমেন্ট রিমাইন্ডার"), fontWeight = FontWeight.ExtraBold)
        },
        content = {
            Column(Modifier.widthIn(min = 520.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                if (list.isEmpty()) {
                    Text(tr(
                        "No reminders due today. A customer shows here once their pay-by date is reached.",
                        "لا توجد تذكيرات اليوم. يظهر العميل هنا عند حلول تاريخ السداد.",
                        "আজ কোনো রিমাইন্ডার নেই। পরিশোধের তারিখ এলে কাস্টমার এখানে আসবে।"
                    ))
                }
                list.forEachIndexed { i, c ->
                    if (i > 0) HorizontalDivider()
                    val (badge, fg, bg) = dueStatusBadge(c.dueDate)
                    DueReminderRow(
                        c = c,
                        dues = dues,
                        money = money,
                        fg = fg,
                        bg = bg,
                        badge = badge,
                        state = done[c.id],
                        done = done,
                        onSend = { scope.launch { status.value = sendDueReminder(viewModel, it, lang) } },
                        onSkip = { }
                    )
                }
                status.value?.let {
                    Text(it, style = MaterialTheme.typography.bodySmall, color = DesignTokens.TextSecondary)
                }
            }
        },
        confirmButton = { Button(onClick = onDismiss) { Text(tr("Close", "إغلاق", "বন্ধ")) } },
        scrollable = true,
        maxHeight = 720.dp
    )
}

/** The label and colours of a pay-by date: late, today, coming or none. */
@Composable
internal fun dueStatusBadge(dueDate: String): Triple<String, Color, Color> {
    val days = DueReminders.daysLeft(dueDate) ?: 0L
    return when (DueReminders.status(dueDate)) {
        DueReminders.Status.OVERDUE -> Triple(
            tr("Late ${-days} d", "متأخر ${-days} يوم", "${-days} দিন দেরি"), BadRed, BadRed.copy(alpha = 0.12f)
        )
        DueReminders.Status.TODAY -> Triple(tr("Today", "اليوم", "আজ"), DueAmber, DueAmber.copy(alpha = 0.15f))
        DueReminders.Status.UPCOMING -> Triple(
            DueReminders.pretty(dueDate), DueGreen, DueGreen.copy(alpha = 0.12f)
        )
        DueReminders.Status.NO_DATE -> Triple(
            tr("No date", "بدون تاريخ", "তারিখ নেই"), DesignTokens.TextSecondary, DesignTokens.TextSecondary.copy(alpha = 0.12f)
        )
    }
}
