/*
 * The "Other items" area: the quick items that the selling area shows as buttons, the side
 * catalogue of other items (OtherItemsStore) with selling by cash or card, and the log of those
 * sales, newest first, each of which can be undone.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.clickable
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
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velrovel.souqpulse.domain.model.DueBook
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel
import com.velrovel.souqpulse.utils.CurrencyUtils
import com.velrovel.souqpulse.utils.LocalAppLanguage
import com.velrovel.souqpulse.utils.OtherItem
import com.velrovel.souqpulse.utils.OtherItemsStore
import com.velrovel.souqpulse.utils.QuickItem
import com.velrovel.souqpulse.utils.QuickItemsStore
import com.velrovel.souqpulse.utils.tr

/**
 * Shows three cards side by side and a sell dialog on top of them. The first card edits the quick
 * items in QuickItemsStore, the second edits and sells the side catalogue in OtherItemsStore, and
 * the third lists the sales from OtherItemsStore with an undo on each. The screen keeps its own
 * copies of the three store lists and refreshes them only after its own actions. Save and delete
 * replace a copy with the list the store call returns. Selling and undoing go through reload,
 * which reads the catalogue and the sales again.
 */
@Composable
internal fun OtherItemsScreen(viewModel: PosViewModel, onDismiss: () -> Unit) {
    val lang = LocalAppLanguage.current
    val uiState by viewModel.uiState.collectAsState()
    val currency = uiState.settings.currencySymbol
    // Formats every amount on this screen with the shop's currency symbol from the settings.
    val money = { v: Double -> CurrencyUtils.formatAmount(v, currency) }
    // None of these three remembers has a key, so each store is read only on the first
    // composition. Changes made to a store outside this screen do not show until the value is
    // assigned again here.
    var quickItems by remember { mutableStateOf(QuickItemsStore.list()) }
    var others by remember { mutableStateOf(OtherItemsStore.list()) }
    // Sorted with the same comparator that reload uses, so the list keeps one order before and
    // after a reload.
    var sales by remember { mutableStateOf(OtherItemsStore.sales().sortedWith(SaleIdDescendingComparator())) }
    // Re-reads the catalogue and the sales but not the quick items. Selling and undoing can change
    // sold counts, stock and the sales log, but they do not change the quick items.
    val reload = {
        others = OtherItemsStore.list()
        sales = OtherItemsStore.sales().sortedWith(SaleIdDescendingComparator())
    }
    // The catalogue item being sold. Any non-null value opens the sell dialog at the end of the
    // screen, and setting it back to null closes the dialog.
    var selling by remember { mutableStateOf<OtherItem?>(null) }

    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(tr("Other items", "أصناف أخرى", "অন্যান্য পণ্য"), fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, tr("Close", "إغلاق", "বন্ধ")) }
            }
            Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // ── Quick items ──
                Card(Modifier.weight(1f).fillMaxSize()) {
                    Column(Modifier.fillMaxSize().padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(tr("Quick items", "أصناف سريعة", "দ্রুত পণ্য"), fontWeight = FontWeight.Bold)
                        // Holds the name of the quick item loaded into the form, or null while a
                        // new item is being added. It is handed to QuickItemsStore.save as the
                        // second argument, beside the item built from the fields.
                        var editing by remember { mutableStateOf<String?>(null) }
                        var name by remember { mutableStateOf("") }
                        var price by remember { mutableStateOf("") }
                        var cost by remember { mutableStateOf("") }
                        var note by remember { mutableStateOf("") }
                        OutlinedTextField(name, { name = it }, label = { Text(tr("Name", "الاسم", "নাম")) }, singleLine = true, modifier = Modifier.fillMaxWidth())
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            OutlinedTextField(price, { price = it }, label = { Text(tr("Price", "السعر", "দাম")) }, singleLine = true, modifier = Modifier.weight(1f))
                            OutlinedTextField(cost, { cost = it }, label = { Text(tr("Cost", "التكلفة", "খরচ")) }, singleLine = true, modifier = Modifier.weight(1f))
                        }
                        OutlinedTextField(note, { note = it }, label = { Text(tr("Note", "ملاحظة", "নোট")) }, singleLine = true, modifier = Modifier.fillMaxWidth())
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // Blank or unreadable numbers are saved as 0.0; for example, a price
                            // of "2.5" becomes 2.5 and "abc" becomes 0.0. The form is cleared only
                            // after the save, so the same fields can then take a new item.
                            Button(onClick = {
                                quickItems = QuickItemsStore.save(
                                    QuickItem(name, note.trim(), cost.trim().toDoubleOrNull() ?: 0.0, price.trim().toDoubleOrNull() ?: 0.0),
                                    editing,
                                )
                                quickItemEdits.intValue++
                                editing = null; name = ""; price = ""; cost = ""; note = ""
                            }, enabled = name.isNotBlank()) { Text(tr("Save", "حفظ", "সংরক্ষণ")) }
                            // Cancel shows only while an item is being edited. It drops the edit
                            // and clears every field without saving.
                            if (editing != null) TextButton(onClick = { editing = null; name = ""; price = ""; cost = ""; note = "" }) {
                                Text(tr("Cancel", "إلغاء", "বাতিল"))
                            }
                        }
                        HorizontalDivider()
                        LazyColumn(Modifier.fillMaxSize()) {
                            items(quickItems) { q ->
                                Row(Modifier.fillMaxWidth().clickable {
                                    // Clicking a row loads it into the form. A zero price or cost
                                    // loads as an empty field, and an empty field saves back as
                                    // 0.0 again.
                                    editing = q.name; name = q.name; note = q.note
                                    price = if (q.price > 0.0) q.price.toString() else ""
                                    cost = if (q.cost > 0.0) q.cost.toString() else ""
                                }.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                                    Column(Modifier.weight(1f)) {
                                        Text(q.name, fontWeight = FontWeight.SemiBold)
                                        Text(tr("Price", "السعر", "দাম") + " " + money(q.price) + " · " + tr("Cost", "التكلفة", "খরচ") + " " + money(q.cost),
                                            fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                    }
                                    // Deletes at once, with no confirmation, and shows the list
                                    // that the store returns.
                                    IconButton(onClick = { quickItems = QuickItemsStore.delete(q.name); quickItemEdits.intValue++ }) {
                                        Icon(Icons.Default.Delete, tr("Delete", "حذف", "মুছুন"), tint = BadRed)
                                    }
                                }
                                HorizontalDivider()
                            }
                        }
                    }
                }
                // ── Other items ──
                Card(Modifier.weight(1f).fillMaxSize()) {
                    Column(Modifier.fillMaxSize().padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(tr("Other items", "أصناف أخرى", "অন্যান্য পণ্য"), fontWeight = FontWeight.Bold)
                        // These fields are separate from the quick-item fields above, because each
                        // remember belongs to its own place in the composition even though the
                        // names repeat.
                        var editing by remember { mutableStateOf<String?>(null) }
                        var name by remember { mutableStateOf("") }
                        var price by remember { mutableStateOf("") }
                        var cost by remember { mutableStateOf("") }
                        var stock by remember { mutableStateOf("") }
                        OutlinedTextField(name, { name = it }, label = { Text(tr("Name", "الاسم", "নাম")) }, singleLine = true, modifier = Modifier.fillMaxWidth())
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            OutlinedTextField(price, { price = it }, label = { Text(tr("Price", "السعر", "দাম")) }, singleLine = true, modifier = Modifier.weight(1f))
                            OutlinedTextField(cost, { cost = it }, label = { Text(tr("Cost", "التكلفة", "খরচ")) }, singleLine = true, modifier = Modifier.weight(1f))
                            OutlinedTextField(stock, { stock = it }, label = { Text(tr("Stock", "المخزون", "স্টক")) }, singleLine = true, modifier = Modifier.weight(1f))
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // Starts from the stored item whose name matches editing, ignoring
                            // case, and copies it. Any fields other than name, price, cost and
                            // stock, such as the sold counts shown in the list, are therefore
                            // kept. A new item starts from OtherItem(name). Blank or unreadable
                            // stock is saved as 0.
                            Button(onClick = {
                                val old = others.firstOrNull { it.name.equals(editing ?: "", true) }
                                others = OtherItemsStore.save(
                                    (old ?: OtherItem(name)).copy(
                                        name = name, price = price.trim().toDoubleOrNull() ?: 0.0,
                                        cost = cost.trim().toDoubleOrNull() ?: 0.0, stock = stock.trim().toIntOrNull() ?: 0,
                                    ),
                                    editing,
                                )
                                editing = null; name = ""; price = ""; cost = ""; stock = ""
                            }, enabled = name.isNotBlank()) { Text(tr("Save", "حفظ", "সংরক্ষণ")) }
                            if (editing != null) TextButton(onClick = { editing = null; name = ""; price = ""; cost = ""; stock = "" }) {
                                Text(tr("Cancel", "إلغاء", "বাতিল"))
                            }
                        }
                        HorizontalDivider()
                        LazyColumn(Modifier.fillMaxSize()) {
                            items(others) { o ->
                                Row(Modifier.fillMaxWidth().clickable {
                                    // Stock always loads as a number, even when it is 0. Price and
                                    // cost load as empty fields when they are zero.
                                    editing = o.name; name = o.name; stock = o.stock.toString()
                                    price = if (o.price > 0.0) o.price.toString() else ""
                                    cost = if (o.cost > 0.0) o.cost.toString() else ""
                                }.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                                    Column(Modifier.weight(1f)) {
                                        Text(o.name, fontWeight = FontWeight.SemiBold)
                                        // A balance item shows its balance. Any other item shows
                                        // its price, its stock and how many were sold, with the
                                        // sold amount in brackets.
                                        Text(
                                            if (o.isBalance) tr("Balance", "الرصيد", "ব্যালেন্স") + " " + money(o.balance)
                                            else money(o.price) + " · " + tr("Stock", "المخزون", "স্টক") + " ${o.stock} · " +
                                                tr("Sold", "المباع", "বিক্রি") + " ${o.sold} (${money(o.soldAmount)})",
                                            fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        )
                                    }
                                    // Opens the sell dialog for this row. Selling happens only
                                    // through that dialog.
                                    OutlinedButton(onClick = { selling = o }) { Text(tr("Sell", "بيع", "বিক্রি")) }
                                    // Deletes the catalogue item at once, with no confirmation.
                                    IconButton(onClick = { others = OtherItemsStore.delete(o.name) }) {
                                        Icon(Icons.Default.Delete, tr("Delete", "حذف", "মুছুন"), tint = BadRed)
                                    }
                                }
                                HorizontalDivider()
                            }
                        }
                    }
                }
                // ── Other-item sales ──
                Card(Modifier.weight(1f).fillMaxSize()) {
                    Column(Modifier.fillMaxSize().padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The header adds up the amounts of every listed sale and rounds the total
                        // with round3 before formatting it.
                        Text(tr("Sales", "المبيعات", "বিক্রি") + " · " + money(CurrencyUtils.round3(sales.sumOf { it.amount })), fontWeight = FontWeight.Bold)
                        HorizontalDivider()
                        LazyColumn(Modifier.fillMaxSize()) {
                            // Sale ids are used as lazy-list keys. Compose rejects duplicate keys,
                            // so each id must be unique within the list.
                            items(sales, key = { it.id }) { s ->
                                Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                                    Column(Modifier.weight(1f)) {
                                        // The quantity is appended only when it is above zero.
                                        Text("#${s.id}  ${s.name}" + if (s.qty > 0) " × ${s.qty}" else "", fontWeight = FontWeight.SemiBold)
                                        Text(listOf(s.timestamp, s.method, tr("Profit", "الربح", "লাভ") + " " + money(s.profit)).joinToString(" · "),
                                            fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                    }
                                    Text(money(s.amount), fontWeight = FontWeight.Bold)
                                    // Undoes the sale in the store, then reloads both the
                                    // catalogue and the sales. An undo can change stock and sold
                                    // counts as well as the log.
                                    TextButton(onClick = { OtherItemsStore.undo(s.id); reload() }) {
                                        Text(tr("Undo", "إلغاء", "বাতিল"), color = BadRed)
                                    }
                                }
                                HorizontalDivider()
                            }
                        }
                    }
                }
            }
        }
    }

    selling?.let { item ->
        var amount by remember(item) { mutableStateOf(if (item.isBalance) "" else "1") }
        // The same text is read two ways: as a whole quantity for counted items and as an amount
        // for balance items. For example, "2.5" gives a null quantity but an amount of 2.5.
        val qty = amount.trim().toIntOrNull()
        val value = amount.trim().toDoubleOrNull()
        // Balance items go through sellBalance with the amount, and other items through sell with
        // the quantity. A successful sale reloads the lists and closes the dialog. A refusal, or
        // an entry that cannot be parsed, leaves the dialog open and sends the "Not enough left to
        // sell" notice.
        val sell = { method: String ->
            val ok = if (item.isBalance) value != null && OtherItemsStore.sellBalance(item.name, value, method)
                else qty != null && OtherItemsStore.sell(item.name, qty, method)
            if (ok) { reload(); selling = null }
            else viewModel.notify(tr(lang, "Not enough left to sell", "الكمية المتبقية لا تكفي", "বিক্রির জন্য যথেষ্ট নেই"))
        }
        CrossPlatformDialog(
            onDismissRequest = { selling = null },
            title = { Text(tr("Sell", "بيع", "বিক্রি") + " " + item.name) },
            content = {
                OutlinedTextField(amount, { amount = it },
                    label = { Text(if (item.isBalance) tr("Amount", "المبلغ", "পরিমাণ") else tr("Quantity", "الكمية", "সংখ্যা")) },
                    singleLine = true)
            },
            confirmButton = {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Cash and Card differ only in the payment method they pass on, DueBook.CASH
                    // or DueBook.CARD.
                    Button(onClick = { sell(DueBook.CASH) }) { Text(tr("Cash", "نقداً", "নগদ")) }
                    Button(onClick = { sell(DueBook.CARD) }) { Text(tr("Card", "بطاقة", "কার্ড")) }
                }
            },
            dismissButton = { TextButton(onClick = { selling = null }) { Text(tr("Cancel", "إلغاء", "বাতিল")) } },
        )
    }
}
