/*
 * The stock transfer screen: pick the place stock leaves and the place it goes to, scan or type
 * the items, set each quantity, and save; the stock moves and the transfer joins the history,
 * which can be exported as a PDF.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velrovel.souqpulse.domain.model.Branch
import com.velrovel.souqpulse.domain.model.BranchStockCalc
import com.velrovel.souqpulse.domain.model.Product
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel
import com.velrovel.souqpulse.presentation.viewmodel.exportBranchTransfersPdfWork
import com.velrovel.souqpulse.presentation.viewmodel.transferStock
import com.velrovel.souqpulse.utils.tr
import kotlinx.coroutines.launch

/** The store (0) or the branch's name. */
@Composable
internal fun branchDisplayName(id: Long, branches: List<Branch>): String =
    if (id == 0L) tr("Store", "المتجر", "দোকান")
    else branches.firstOrNull { it.id == id }?.name ?: "#$id"

/**
 * Adds [p] to the transfer lines with one unit, or one more unit when it is there already, as
 * long as [from] holds that many; otherwise [noneThere] shows in [message].
 */
internal fun transferFormAddLine(
    lines: SnapshotStateList<Pair<Product, Int>>,
    noneThere: String,
    query: MutableState<String>,
    branchStock: Map<Long, Map<Long, Int>>,
    from: MutableState<Long>,
    message: MutableState<String>,
    p: Product
) {
    // Reads the stock the source place holds for this product, which limits how many units any
    // line may ask for.
    val there = BranchStockCalc.stockAt(p, from.value, branchStock)
    // Looks the product up by id, so scanning the same item again raises its quantity instead of
    // adding a second line.
    val at = lines.indexOfFirst { it.first.id == p.id }
    // The quantity the line would have after this add. For example, a line already at 2 gives 3,
    // and a new product gives 1.
    val want = (if (at >= 0) lines[at].second else 0) + 1
    // Stops before the list changes when the source holds too little. For example, a stock of 2
    // against a wish of 3, or a stock of 0 for a new item, shows the shortage message.
    if (want > there) { message.value = noneThere; return }
    // A Pair can't be changed, so a new pair replaces the old one at its index; setting an element
    // of the snapshot list makes the rows recompose.
    if (at >= 0) lines[at] = p to want else lines.add(p to 1)
    // The query is cleared only on success, so a code that was refused stays in the field to be
    // checked.
    query.value = ""
    message.value = ""
}

/** Moves stock between the store and the branches, with the transfer history below. */
@Composable
fun BranchTransferDialog(vm: PosViewModel, onDismiss: () -> Unit) {
    val ui by vm.uiState.collectAsState()
    val scope = rememberCoroutineScope()
    // Id 0 stands for the store and comes first, then the branch ids. For example, branches 3 and
    // 7 give [0, 3, 7]; the list is rebuilt on each recomposition from the current branches.
    val places = listOf(0L) + ui.branches.map { it.id }
    val from = remember { mutableStateOf(0L) }
    // The destination starts at the first branch. With no branches it is 0, the same as the
    // source, so the Transfer button stays disabled.
    val to = remember { mutableStateOf(ui.branches.firstOrNull()?.id ?: 0L) }
    val lines = remember { mutableStateListOf<Pair<Product, Int>>() }
    val query = remember { mutableStateOf("") }
    val note = remember { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    // The history is read once when the dialog first composes and read again only after a save
    // succeeds.
    val history = remember { mutableStateOf(loadTransferHistory(null)) }
    val noneThere = tr("Not enough stock there", "لا يوجد مخزون كافٍ هناك", "সেখানে যথেষ্ট স্টক নেই")
    val notFound = tr("Item not found", "الصنف غير موجود", "আইটেম পাওয়া যায়নি")
    val savedText = tr("Transfer saved", "تم حفظ النقل", "ট্রান্সফার সংরক্ষিত হয়েছে")

    // A blank or whitespace-only query does nothing. Otherwise the lookup and add run in the
    // dialog's coroutine scope, with ui.branchStock and the states as they are at this call.
    fun add() {
        val code = query.value.trim()
        if (code.isEmpty()) return
        scope.launch {
            findAndAddProduct(vm::findProductByBarcode, code, lines, noneThere, query, ui.branchStock, from, message, notFound)
        }
    }

    CrossPlatformDialog(
        onDismissRequest = onDismiss,
        wide = true,
        icon = { Icon(Icons.Default.SwapHoriz, null) },
        title = { Text(tr("Stock transfer", "نقل المخزون", "স্টক ট্রান্সফার"), fontWeight = FontWeight.Bold) },
        content = {
            Column(Modifier.widthIn(min = 560.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each pair joins a label to its own state, so one block of code draws both the
                // From row and the To row of chips.
                listOf(
                    tr("From", "من", "থেকে") to from,
                    tr("To", "إلى", "প্রতি") to to,
                ).forEach { (label, place) ->
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The fixed 60dp label width lines up the chips of the two rows.
                        Text(label, Modifier.width(60.dp), fontWeight = FontWeight.SemiBold)
                        // Identity (===) tells the From state apart from the To state. Changing
                        // the source clears the lines, because their quantities were checked
                        // against the old source's stock.
                        places.forEach { id ->
                            FilterChip(
                                selected = place.value == id,
                                onClick = {
                                    place.value = id
                                    if (place === from) lines.clear()
                                },
                                label = { Text(branchDisplayName(id, ui.branches)) }
                            )
                        }
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    OutlinedTextField(
                        value = query.value,
                        onValueChange = { query.value = it },
                        label = { Text(tr("Barcode", "الباركود", "বারকোড")) },
                        singleLine = true,
                        modifier = Modifier.weight(1f).onPreviewKeyEvent {
                            // Only KeyDown counts, so one press of Enter adds once and not again
                            // on release. Returning true keeps the key from reaching the field.
                            if (it.type == KeyEventType.KeyDown && (it.key == Key.Enter || it.key == Key.NumPadEnter)) { add(); true } else false
                        }
                    )
                    Button(onClick = { add() }) {
                        Icon(Icons.Default.Add, null)
                        Text(tr("Add", "إضافة", "যোগ"))
                    }
                }
                // One error line serves the shortage, item-not-found and failed-save messages; an
                // empty message hides it.
                if (message.value.isNotEmpty()) Text(message.value, color = MaterialTheme.colorScheme.error)
                // The stock is read again on every recomposition, so the "There" figure follows
                // the current source and stock map.
                lines.forEachIndexed { i, (p, qty) ->
                    val there = BranchStockCalc.stockAt(p, from.value, ui.branchStock)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(p.name, fontWeight = FontWeight.SemiBold)
                            Text("${p.barcode}  ·  " + tr("There", "هناك", "সেখানে") + ": $there",
                                style = MaterialTheme.typography.labelSmall)
                        }
                        // Minus stops at 1. Only the close button takes a line out.
                        IconButton(onClick = { if (qty > 1) lines[i] = p to qty - 1 }) { Icon(Icons.Default.Remove, null) }
                        Text("$qty", fontWeight = FontWeight.Bold)
                        // Plus is capped by the source stock. For example, with 5 there and a
                        // quantity of 5, the shortage message shows and the quantity stays.
                        IconButton(onClick = {
                            if (qty < there) { lines[i] = p to qty + 1; message.value = "" } else message.value = noneThere
                        }) { Icon(Icons.Default.Add, null) }
                        // Removes by index. The captured i matches the row the list was drawn
                        // from.
                        IconButton(onClick = { lines.removeAt(i) }) { Icon(Icons.Default.Close, null) }
                    }
                }
                OutlinedTextField(
                    value = note.value,
                    onValueChange = { note.value = it },
                    label = { Text(tr("Note", "ملاحظة", "নোট")) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                HorizontalDivider()
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(tr("Transfers", "التحويلات", "ট্রান্সফার"), Modifier.weight(1f), fontWeight = FontWeight.Bold)
                    // The export runs in the dialog's scope. Its two-argument callback ignores
                    // both values, so this screen shows no result from the export.
                    OutlinedButton(onClick = {
                        scope.launch { vm.exportBranchTransfersPdfWork { _, _ -> } }
                    }) {
                        Icon(Icons.Default.PictureAsPdf, null)
                        Text(" PDF")
                    }
                }
                // Capping the height at 220dp makes the history scroll inside the dialog instead
                // of stretching it.
                LazyColumn(Modifier.heightIn(max = 220.dp)) {
                    // Each row reads "#id time From → To · name × qty", with items separated by
                    // joinToString's default ", ".
                    items(history.value) { t ->
                        Text(
                            "#${t.id}  ${t.timestamp}  " + branchDisplayName(t.fromBranch, ui.branches) + " → " +
                                branchDisplayName(t.toBranch, ui.branches) + "  ·  " +
                                t.items.joinToString { "${it.name} × ${it.quantity}" },
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.padding(vertical = 2.dp)
                        )
                    }
                }
            }
        },
        confirmButton = {
            Button(
                enabled = lines.isNotEmpty() && from.value != to.value,
                onClick = {
                    scope.launch {
                        // toList() hands over a copy, so edits to the lines while the save runs
                        // don't change what is sent.
                        val saved = vm.transferStock(lines.toList(), from.value, to.value, note.value)
                        // A null result shows the shortage message and keeps the lines and note,
                        // so the user can lower quantities and try again.
                        if (saved == null) message.value = noneThere
                        else {
                            lines.clear(); note.value = ""
                            message.value = ""
                            // Reloads the history so the new transfer shows in the list below.
                            history.value = loadTransferHistory(null)
                            // The toast carries the new id, for example "Transfer saved #42".
                            vm.notify("$savedText #${saved.id}")
                        }
                    }
                }
            ) { Text(tr("Transfer", "نقل", "ট্রান্সফার")) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(tr("Close", "إغلاق", "বন্ধ")) } }
    )
}
