/*
 * Defines one row of a breakdown of a money total and a private dialog that lists such rows under
 * a header. The dialog picks a header icon and colour from the TotalsDetail kind. It then shows
 * each TotalLine as its own icon, label and amount, formatted to three decimals with the currency.
 * Both the platform dismiss request and the close button call onDismiss, so the caller owns the
 * visibility state and must stop composing the dialog when that callback fires.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.velrovel.souqpulse.R

/**
 * One row of the breakdown; when the caller omits them, the icon falls back to
 * Icons.Filled.Assessment and the tint to Brand, so a plain label and amount are enough to build a
 * row.
 */
data class TotalLine(val label: String, val amount: Double, val icon: ImageVector = Icons.Filled.Assessment,
                     val tint: Color = Brand, val count: Int = 0, val note: String = "")

/**
 * Shown only while the caller keeps it in composition; onDismiss is passed to Dialog as its
 * dismiss request, so a back press or a tap outside invokes the same callback as the close button.
 */
@Composable
private fun TotalsDetailDialog(title: String, kind: TotalsDetail, lines: List<TotalLine>,
                               currency: String, onDismiss: () -> Unit) {
    Dialog(onDismiss) {
        // Capping the card at 650 dp keeps a long breakdown from growing past the screen; the list
        // below then scrolls inside this limit instead.
        Card(Modifier.fillMaxWidth().heightIn(max = 650.dp), shape = RoundedCornerShape(24.dp)) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Header: icon badge and tint chosen by the kind of total
                val (icon, tint) = when (kind) {
                    // Related kinds share one icon and colour, for example every cash-like kind
                    // gets the green payments badge, and any kind not named here falls to the else
                    // branch with the Assessment icon.
                    TotalsDetail.CASH, TotalsDetail.CASH_IN, TotalsDetail.DRAWER, TotalsDetail.CASH_NOW ->
                        Icons.Default.Payments to Color(0xFF059669)
                    TotalsDetail.CARD -> Icons.Default.CreditCard to Color(0xFF2563EB)
                    TotalsDetail.WALLET -> Icons.Default.PhoneAndroid to Color(0xFF7C3AED)
                    TotalsDetail.DUE, TotalsDetail.DUE_COLLECTED, TotalsDetail.DUE_OWED ->
                        Icons.AutoMirrored.Filled.MenuBook to Color(0xFFD97706)
                    TotalsDetail.REFUND -> Icons.Default.ArrowUpward to Color(0xFFDC2626)
                    TotalsDetail.COST -> Icons.Default.Inventory2 to Color(0xFF2563EB)
                    TotalsDetail.EXPENSES, TotalsDetail.CASH_OUT ->
                        Icons.Default.AccountBalanceWallet to Color(0xFFDC2626)
                    TotalsDetail.SERVICE_CHARGES, TotalsDetail.SERVICE_COST, TotalsDetail.SERVICE_PROFIT ->
                        Icons.Default.Build to Color(0xFF0E7490)
                    TotalsDetail.PURCHASES -> Icons.Default.LocalShipping to Color(0xFFC2410C)
                    TotalsDetail.USED_BUYS -> Icons.Default.Badge to Color(0xFF0F766E)
                    else -> Icons.Default.Assessment to Color(0xFF15803D)
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The badge gradient runs from the full tint to the same colour at 72% alpha,
                    // so each kind keeps one hue with a slight fade.
                    Box(
                        Modifier.size(40.dp).background(
                            Brush.linearGradient(listOf(tint, tint.copy(alpha = 0.72f))),
                            RoundedCornerShape(12.dp)
                        ),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(icon, null, Modifier.size(22.dp), tint = Color.White)
                    }
                    Text(title, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                }
                // weight with fill set to false lets the list take only the height its rows need,
                // up to the space left, so a short list shrinks the card while a long one scrolls
                // and the header and close button stay visible.
                LazyColumn(Modifier.weight(1f, false), contentPadding = PaddingValues(6.dp)) {
                    // An empty lines list draws no rows, leaving just the header and the close
                    // button.
                    items(lines) { line ->
                        Row(
                            Modifier.fillMaxWidth().padding(vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            Icon(line.icon, null, Modifier.size(20.dp), tint = line.tint)
                            // Giving the label the leftover width pushes every amount to the right
                            // edge, so amounts line up down the list.
                            Text(line.label, Modifier.weight(1f))
                            // The currency is placed into the pattern before formatting, so an
                            // amount of 12.5 with currency KWD shows as 12.500 KWD, using the
                            // default locale's decimal separator.
                            Text("%.3f $currency".format(line.amount), fontWeight = FontWeight.Bold)
                        }
                    }
                }
                // The button ends the column, aligned right, and reuses the caller's onDismiss
                // rather than closing the dialog itself.
                TextButton({ onDismiss() }, Modifier.align(Alignment.End)) { Text(stringResource(R.string.close)) }
            }
        }
    }
}
