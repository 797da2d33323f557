/*
 * The web orders area (WebOrdersScreen): orders placed on the shop's order page, newest first, as
 * they arrive through the panel's changes; each can be marked done (or back to open) and answered
 * on WhatsApp. The order ring is chosen here.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel
import com.velrovel.souqpulse.presentation.viewmodel.SetWebOrderDone
import com.velrovel.souqpulse.presentation.viewmodel.loadWebOrders
import com.velrovel.souqpulse.presentation.viewmodel.whatsAppWebOrder
import com.velrovel.souqpulse.utils.CurrencyUtils
import com.velrovel.souqpulse.utils.OrderSound
import com.velrovel.souqpulse.utils.WebOrder
import com.velrovel.souqpulse.utils.tr
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Keeps its own copy of the orders, filled by a polling loop and replaced after each done toggle,
 * and draws a ring picker above a lazy list of order cards; each card has a WhatsApp button when
 * the phone has digits and a button that flips the order between done and open.
 */
@Composable
fun WebOrdersScreen(viewModel: PosViewModel, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Every amount on this screen is formatted with this symbol, read from the settings value
    // current at composition.
    val currency = viewModel.settings.value.currencySymbol
    var orders by remember { mutableStateOf<List<WebOrder>>(emptyList()) }
    // Starts from the stored tone and changes only through the chips below, so the highlighted
    // chip follows what was last saved here.
    var tone by remember { mutableStateOf(OrderSound.tone()) }
    // New orders are filed by the remote-changes loop; the list is read again every few seconds.
    LaunchedEffect(Unit) {
        while (true) {
            // The read runs on the IO dispatcher, and assigning the list back here redraws the
            // cards; the loop ends when the screen leaves composition and the effect is cancelled.
            orders = withContext(Dispatchers.IO) { viewModel.loadWebOrders() }
            // Five seconds between reads, so a newly filed order shows up within about that long.
            delay(5_000)
        }
    }

    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(tr("Web orders", "طلبات الإنترنت", "ওয়েব অর্ডার"), fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, tr("Close", "إغلاق", "বন্ধ")) }
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(tr("Order ring", "نغمة الطلب", "অর্ডার রিং"), fontWeight = FontWeight.SemiBold)
                OrderSound.Tone.entries.forEach { t ->
                    FilterChip(selected = tone == t, label = { Text(tr(t.label, t.labelAr, t.labelBn)) }, onClick = {
                        val path = if (t == OrderSound.Tone.CUSTOM) OrderSound.pickCustom() else OrderSound.customPath()
                        if (path != null) {
                            // Reached only when path is non-null: for CUSTOM that is what
                            // pickCustom returned, for the other tones the current customPath() is
                            // handed on; then the choice is saved, highlighted and played as a
                            // preview.
                            OrderSound.set(t, path)
                            tone = t
                            OrderSound.play(t)
                        }
                    })
                }
            }
            LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // orders starts empty, so this message also shows when the screen opens, until the
                // first read returns.
                if (orders.isEmpty()) item {
                    Text(tr("No web orders yet.", "لا توجد طلبات عبر الإنترنت بعد.", "এখনও কোনো ওয়েব অর্ডার নেই।"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(vertical = 16.dp))
                }
                // Keyed by ref so each card keeps its identity across reloads; LazyColumn does not
                // accept two items with the same key.
                items(orders, key = { it.ref }) { o ->
                    Card(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // Blank parts are dropped, e.g. name "Sara" with an empty phone
                                // gives just "Sara", with no separator.
                                Text(listOf(o.name, o.phone).filter { it.isNotBlank() }.joinToString(" · "), fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                                Text(o.createdAt, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                            }
                            o.items.forEach { l ->
                                Row {
                                    // A line with a blank name shows its barcode instead, e.g. "2
                                    // × ABC123".
                                    Text("${l.qty} × ${l.name.ifBlank { l.barcode }}", modifier = Modifier.weight(1f))
                                    // Line amount is price times quantity, e.g. 3.5 × 2 = 7.0
                                    // before formatting.
                                    Text(CurrencyUtils.formatAmount(l.price * l.qty, currency))
                                }
                            }
                            if (o.note.isNotBlank()) Text(o.note, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // The total comes from the order itself and is not summed from the
                                // lines above.
                                Text(tr("Total", "الإجمالي", "মোট") + ": " + CurrencyUtils.formatAmount(o.total, currency),
                                    fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                                // The number passed on keeps digits only, e.g. "+966 55-123"
                                // becomes "96655123"; the message is the translated greeting with
                                // the total in brackets.
                                if (o.phone.any { it.isDigit() }) OutlinedButton(onClick = {
                                    scope.launch {
                                        viewModel.whatsAppWebOrder(o.phone.filter { it.isDigit() },
                                            viewModel.t("About your order", "بخصوص طلبك", "আপনার অর্ডার সম্পর্কে") + " (" +
                                                CurrencyUtils.formatAmount(o.total, currency) + ")")
                                    }
                                }) { Text("WhatsApp") }
                                // The list that SetWebOrderDone returns replaces orders at once,
                                // so the card flips without waiting for the next poll.
                                Button(
                                    onClick = { scope.launch { orders = withContext(Dispatchers.IO) { SetWebOrderDone(o.ref, !o.done)() } } },
                                    colors = if (o.done) ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.secondary) else ButtonDefaults.buttonColors(),
                                ) { Text(if (o.done) tr("Done ✓ (reopen)", "تم ✓ (إعادة فتح)", "সম্পন্ন ✓ (আবার খুলুন)") else tr("Mark done", "تم التنفيذ", "সম্পন্ন করুন")) }
                            }
                        }
                    }
                }
            }
        }
    }
}
