/*
 * Splits products into expired and expiring-soon lists and shows them in two places. expiryAlerts
 * builds both sorted lists, ExpiryChip shows only their sizes, and ExpiryDialog lists every
 * product through ExpiryRow. The chip's onOpen callback is the hook for opening the dialog, which
 * takes the lists themselves rather than counts. Each visible label goes through tr with an
 * English, Arabic and Bengali string. Red marks expired items and amber marks items expiring soon
 * throughout.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EventBusy
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velrovel.souqpulse.domain.model.Product
import com.velrovel.souqpulse.domain.model.ServiceCharges
import com.velrovel.souqpulse.utils.ProductDates
import com.velrovel.souqpulse.utils.tr

/**
 * Expiry reminders: a count on the chip, full detail one click away in a dialog.
 *
 * Services are excluded (see [ServiceCharges]).
 */

private val ExpRed = Color(0xFFDC2626)
/**
 * Amber tints expiring-soon rows and the dialog icon. The chip border uses it only when nothing
 * has expired.
 */
private val ExpAmber = Color(0xFFD97706)

/**
 * Products needing attention: already **expired** and **expiring within [soonDays]**, each list
 * sorted by expiry date. Anything already out of stock, or that is a service, is skipped.
 */
fun expiryAlerts(products: List<Product>, soonDays: Long = 30L): Pair<List<Product>, List<Product>> {
    // Items with a blank date, stock of zero or below, or flagged as a service are dropped before
    // either check. This means neither list, nor the chip counts built from them, can include such
    // items.
    val relevant = products.filter {
        it.expiryDate.isNotBlank() && it.stockQuantity > 0 && !ServiceCharges.isService(it)
    }
    // Sorting compares the expiryDate strings as text, so the order follows their characters
    // rather than a parsed date.
    val expired = relevant.filter { ProductDates.isExpired(it.expiryDate) }
        .sortedBy { it.expiryDate }
    // Nothing here removes an item from one list because it is in the other. Any overlap is left
    // to ProductDates.
    val soon = relevant.filter { ProductDates.isExpiringSoon(it.expiryDate, soonDays) }
        .sortedBy { it.expiryDate }
    // The first element holds expired items and the second holds soon items. An empty or fully
    // filtered input gives two empty lists.
    return expired to soon
}

/** Toolbar chip with the expired and expiring-soon counts. */
@Composable
fun ExpiryChip(expired: Int, soon: Int, compact: Boolean, onOpen: () -> Unit) {
    // Any expired item wins the colour.
    val tone = if (expired > 0) ExpRed else ExpAmber
    // Padding comes before clickable in the modifier chain, so the 8dp start gap is outside the
    // tap area.
    Surface(
        modifier = Modifier.padding(start = 8.dp).clickable { onOpen() },
        shape = RoundedCornerShape(12.dp),
        color = Color.White.copy(alpha = 0.95f),
        border = BorderStroke(1.5.dp, tone),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Default.EventBusy, null,
                modifier = Modifier.size(18.dp), tint = tone,
            )
            Spacer(Modifier.width(6.dp))
            // Lead with the expired count. On a compact bar the soon count only shows when nothing has expired.
            if (expired > 0) {
                Text(
                    "$expired ${tr("expired", "منتهي", "মেয়াদ শেষ")}",
                    color = ExpRed, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold,
                    softWrap = false, maxLines = 1,
                )
            }
            if (expired > 0 && soon > 0) {
                Text("  ·  ", color = Color.Gray, fontSize = 12.sp)
            }
            // The soon count is shown on a wide bar, or on a compact bar when nothing has expired.
            // For example, with expired=2 and soon=3, a compact bar shows "2 expired" and a wide
            // one shows "2 expired · 3 soon". With expired=0 and soon=3, both show "3 soon". When
            // both counts are zero, only the icon remains.
            if (soon > 0 && (!compact || expired == 0)) {
                Text(
                    "$soon ${tr("soon", "قريباً", "শিগগির")}",
                    color = ExpAmber, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                    softWrap = false, maxLines = 1,
                )
            }
        }
    }
}

/**
 * Expired rows come first, then soon rows, in one LazyColumn inside a column capped at 460dp high.
 * blocked only appends a "cannot be sold" sentence to the expired heading. onDismiss handles both
 * an outside dismiss and the Close button.
 */
@Composable
fun ExpiryDialog(
    expired: List<Product>,
    soon: List<Product>,
    blocked: Boolean,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = { Icon(Icons.Default.EventBusy, null, tint = ExpAmber) },
        title = { Text(tr("Expiry alerts", "تنبيهات انتهاء الصلاحية", "মেয়াদের সতর্কতা")) },
        text = {
            Column(
                modifier = Modifier.widthIn(min = 460.dp).heightIn(max = 460.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The expired heading is skipped when that list is empty. If both lists are empty,
                // the dialog shows just the title, icon and Close button.
                if (expired.isNotEmpty()) {
                    Text(
                        tr(
                            "Expired — take them off the shelf" +
                                if (blocked) ". They cannot be sold." else ".",
                            "منتهية — أزلها من الرفّ" +
                                if (blocked) ". لا يمكن بيعها." else ".",
                            "মেয়াদ শেষ — তাক থেকে সরান" +
                                if (blocked) "। বিক্রি করা যাবে না।" else "।",
                        ),
                        color = ExpRed, fontWeight = FontWeight.ExtraBold,
                    )
                }

                LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(expired) { ExpiryRow(it, ExpRed) }
                    // The soon heading is a lazy item, so it scrolls with the rows. The expired
                    // heading sits outside the LazyColumn and stays fixed above it.
                    if (soon.isNotEmpty()) {
                        item {
                            Text(
                                tr("Expiring soon", "تنتهي قريباً", "শিগগির মেয়াদ শেষ"),
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier.padding(top = 6.dp),
                            )
                        }
                    }
                    items(soon) { ExpiryRow(it, ExpAmber) }
                }
            }
        },
        confirmButton = { Button(onClick = onDismiss) { Text(tr("Close", "إغلاق", "বন্ধ")) } },
    )
}

@Composable
private fun ExpiryRow(p: Product, tone: Color) {
    // A null from daysToExpiry becomes 0, so such a row reads "expires today".
    val days = ProductDates.daysToExpiry(p.expiryDate) ?: 0L
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        color = tone.copy(alpha = 0.08f),
        border = BorderStroke(1.dp, tone.copy(alpha = 0.35f)),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight lets the name and stock column take all leftover width, which pushes the
            // date column to the row's end.
            Column(modifier = Modifier.weight(1f)) {
                Text(p.name, fontWeight = FontWeight.Bold, maxLines = 1)
                Text(
                    "${p.barcode}  ·  ${tr("in stock", "في المخزون", "স্টকে")} ${p.stockQuantity}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(p.expiryDate, color = tone, fontWeight = FontWeight.Bold)
                Text(
                    when {
                        // Negative days are shown as their absolute value. For example, -4 becomes
                        // "expired 4 days ago", while 5 gives "in 5 days". The colour comes from
                        // the list the row belongs to, not from days.
                        days < 0 -> tr(
                            "expired ${-days} days ago",
                            "منتهي منذ ${-days} يوم",
                            "${-days} দিন আগে শেষ",
                        )
                        days == 0L -> tr("expires today", "ينتهي اليوم", "আজ শেষ")
                        else -> tr("in $days days", "بعد $days يوم", "$days দিন পরে")
                    },
                    color = tone,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}
