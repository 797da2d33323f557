/*
 * Renders one taken line as a composable row, with the product name and a price × quantity = total
 * caption on the left and minus, count, plus and close controls on the right. Every control edits
 * the shared line or the caller's list directly; the row keeps no state of its own.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class TakenLineRow(
    private val tl: TakenLine,
    private val taken: SnapshotStateList<TakenLine>,
    private val money: (Double) -> String
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(
                        horizontal = 10.dp,
                        vertical = 6.dp
                    ),
            verticalAlignment =
                Alignment.CenterVertically
        ) {
            // Weight gives the text column the leftover width so the buttons keep their size, and
            // long names cut off with an ellipsis on one line.
            Column(
                modifier = Modifier.weight(1f)
            ) {
                Text(
                    tl.product.name,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // Shows unit price, quantity and line total; for example, price 2.5 and qty 3 give
                // money(2.5) × 3 = money(7.5).
                Text(
                    "${money(tl.price)} \u00d7 ${tl.qty} = ${money(tl.price * tl.qty)}", color = NewGreen, style = MaterialTheme.typography.labelSmall
                )
            }

            // Lines are changed in place; a line at quantity 1 is removed instead
            IconButton(onClick = {
                if (tl.qty > 1) {
                    // Above 1, minus lowers the count in place, so the line keeps its position and
                    // its price.
                    tl.qty = tl.qty - 1
                } else {
                    // As a result, this button never leaves a line at 0.
                    taken.remove(
                        tl
                    )
                }
            }) { Text("-") }
            // A 24dp minimum width gives short counts a steady slot between the minus and plus
            // buttons.
            Text(
                tl.qty.toString(),
                fontWeight = FontWeight.ExtraBold,
                fontSize = 18.sp,
                modifier = Modifier.widthIn(
                    min = 24.dp
                )
            )
            // Plus has no upper limit.
            IconButton(onClick = {
                tl.qty = tl.qty + 1
            }) { Text("+") }
            // Close removes the line at any quantity, unlike minus.
            IconButton(onClick = {
                taken.remove(
                    tl
                )
            }) {
                Icon(
                    Icons.Default.Close,
                    contentDescription =
                        "Remove"
                )
            }
        }
    }
}
