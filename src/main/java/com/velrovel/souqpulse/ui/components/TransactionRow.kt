/*
 * Draws one transaction as a list row: a bold id and timestamp line, then a one-line summary of
 * the customer and items, with the formatted total and a chevron on the right. The customer lookup
 * is passed in, so a name is shown only when the lookup returns one for the transaction's customer
 * id.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.velrovel.souqpulse.domain.model.Transaction
import com.velrovel.souqpulse.utils.CurrencyUtils

import java.util.Locale

internal class TransactionRow(
    private val tx: Transaction,
    private val currency: String,
    private val customerName: (Long) -> String? )
{
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 gives this column all the width left over, so the total and chevron keep
            // their natural size at the right edge.
            Column(modifier = Modifier.weight(1f)) {
                // The id is zero-padded to six digits under a US locale, so id 42 shows as #000042
                // whatever the device locale.
                Text(
                    text = "#%06d".format(Locale.US, tx.id) + "  ·  " + tx.timestamp,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Bold,
                )
                val customer = tx.customerId?.let(customerName)
                // A null name drops the prefix, so the summary starts directly with the item
                // labels.
                val label = if (customer != null) "\uD83D\uDC64 $customer · " else ""
                Text(
                    text = label + tx.items.joinToString(", ") {
                        CartItemLabel(it)
                    },
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Text(CurrencyUtils.formatAmount(tx.totalAmount, currency),
                fontWeight = FontWeight.ExtraBold)
            Icon(Icons.Filled.ChevronRight, contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
