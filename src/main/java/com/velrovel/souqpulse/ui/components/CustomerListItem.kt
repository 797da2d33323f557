/*
 * One card of the customers list (name, phone, bills, spent, last visit, points and what the
 * customer owes), and the per-customer bill figures the list is built from.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velrovel.souqpulse.domain.model.Transaction
import com.velrovel.souqpulse.utils.tr

/**
 * Bills, amount spent and last visit per customer id, read through [CustomerHistory] from the
 * customer's sales and returns. Payouts carry no customer and are left out.
 */
internal fun statsFor(transactions: List<Transaction>): Map<Long, Triple<Int, Double, String?>> =
    transactions.filter { it.customerId != null && !it.isPayout }
        .groupBy { it.customerId!! }
        .mapValues { (_, txs) ->
            val h = CustomerHistory(txs.filterNot { it.isReturn }, txs.filter { it.isReturn })
            Triple(h.orders, h.spent, h.lastVisit)
        }

@Composable
internal fun CustomerListItem(
    row: CustomerRow,
    dues: Map<Long, Double>,
    money: (Double) -> String,
    onOpen: (Long) -> Unit
) {
    val c = row.customer
    val due = dues[c.id] ?: 0.0
    Card(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable { onOpen(c.id) },
        shape = RoundedCornerShape(12.dp)
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(40.dp).clip(CircleShape).background(CustomerIndigo.copy(alpha = 0.15f)),
                contentAlignment = Alignment.Center
            ) {
                Text(c.name.take(1).uppercase(), color = CustomerIndigo, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(c.name, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(c.phone, style = MaterialTheme.typography.bodySmall, color = DesignTokens.TextSecondary, maxLines = 1)
                Text(
                    listOfNotNull(
                        tr("${row.orders} bills", "${row.orders} فاتورة", "${row.orders}টি বিল"),
                        tr("spent ", "أنفق ", "খরচ ") + money(row.spent),
                        row.last?.let { tr("last visit ", "آخر زيارة ", "শেষ আসা ") + it },
                        tr("${c.pointsBalance} points", "${c.pointsBalance} نقطة", "${c.pointsBalance} পয়েন্ট")
                    ).joinToString("  ·  "),
                    style = MaterialTheme.typography.bodySmall,
                    color = DesignTokens.TextSecondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // Only what is still owed is shown; a settled customer has no due column.
            if (due > 0.0005) {
                Column(horizontalAlignment = Alignment.End) {
                    Text(tr("Due", "مستحق", "বাকি"), style = MaterialTheme.typography.labelSmall, color = DueAmber)
                    Text(money(due), color = DueAmber, fontWeight = FontWeight.ExtraBold)
                }
            }
        }
    }
}
