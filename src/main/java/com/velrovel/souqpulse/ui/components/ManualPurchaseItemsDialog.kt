/*
 * Shows a dialog where purchase items are typed by hand into a growing table of rows, then turned
 * into purchase lines for the caller. The rows live in a snapshot state list that the dialog edits
 * and each row composable receives. The running count and cost total are recomputed from that list
 * on every recomposition. Both exit buttons first run toLines, which checks the rows, mints
 * missing barcodes, merges repeated barcodes and resolves each code against stock through
 * findProduct. Save then hands the lines to onSave and waits for its result callback; the other
 * button hands them to onAddToList and closes at once, while the paid/credit choice stays owned by
 * the caller.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.velrovel.souqpulse.domain.model.Product
import com.velrovel.souqpulse.domain.model.PurchaseLine
import com.velrovel.souqpulse.utils.CurrencyUtils
import com.velrovel.souqpulse.utils.tr
import kotlinx.coroutines.launch

@Composable
fun ManualPurchaseItemsDialog(
    currency: String,
    company: String,
    findProduct: suspend (String) -> Product?,
    newBarcode: suspend () -> String,
    takenBarcodes: Set<String>,
    paidInFull: Boolean,
    onPaidInFull: (Boolean) -> Unit,
    onAddToList: (List<PurchaseLine>) -> Unit,
    onSave: (List<PurchaseLine>, (Boolean) -> Unit) -> Unit,
    onDismiss: () -> Unit,
    categories: List<String>? = null
) {
    // Coroutine scope tied to this composition; the lookups and the async validation in both
    // buttons run on it, so they are cancelled if the dialog leaves composition.
    val scope = rememberCoroutineScope()
    val focus = LocalFocusManager.current
    // Next unique row key. It starts at 6 because the five starting rows take keys 1 to 5, and
    // LazyColumn rejects duplicate keys.
    var nextKey by remember { mutableStateOf(6L) }
    // Starts with five rows keyed 1..5. A snapshot state list is used so that replacing an index,
    // as update does, triggers recomposition of that row.
    val rows = remember { mutableStateListOf(*(1L..5L).map { ManualRow(it) }.toTypedArray()) }
    // Message shown in the banner under the table; it is set by toLines on the first failed check
    // and cleared only when toLines succeeds.
    val error = remember { mutableStateOf<String?>(null) }
    // True while Save checks the rows and onSave is running; it disables both buttons, the close
    // icon and outside dismissal.
    val busy = remember { mutableStateOf(false) }

    // The %d in the row messages is filled with the row's position in the full table, blank rows
    // included, so it matches the # column.
    val needName = tr(
        "row %d: write the item name",
        "السطر %d: اكتب اسم الصنف",
        "লাইন %d: মালের নাম লিখুন"
    )
    val needSell = tr(
        "row %d: selling price for the new item",
        "السطر %d: سعر البيع للصنف الجديد",
        "লাইন %d: নতুন মালের বিক্রয় মূল্য দিন"
    )
    val needItems = tr(
        "Type at least one item",
        "اكتب صنفاً واحداً على الأقل",
        "অন্তত একটি মাল লিখুন"
    )
    val needCompany = tr(
        "No company name — saved under \"General supplier\"",
        "بدون اسم شركة — يُحفظ باسم \"General supplier\"",
        "কোম্পানির নাম নেই — \"General supplier\" নামে সেভ হবে"
    )

    // Appends n rows with fresh keys; for example, with nextKey at 6, add(5) creates keys 6..10
    // and leaves nextKey at 11.
    fun add(n: Int) = repeat(n) { rows.add(ManualRow(nextKey++)) }

    // Replaces row i; when the last row becomes non-blank, one empty row is appended so there is
    // always a free row at the bottom.
    fun update(i: Int, row: ManualRow) {
        rows[i] = row
        if (i == rows.lastIndex && !row.blank) add(1)
    }

    fun lookup(i: Int) {
        val code = rows.getOrNull(i)?.barcode?.trim().orEmpty()
        if (code.isEmpty()) { rows.getOrNull(i)?.let { r -> if (r.productId != 0L) rows[i] = r.copy(productId = 0L) }; return }
        scope.launch {
            val p = findProduct(code)
            val r = rows.getOrNull(i) ?: return@launch
            if (r.barcode.trim() != code) return@launch
            rows[i] = if (p == null) {
                r.copy(productId = 0L)  // not in stock: treated as a new item
            } else {
                r.copy(
                    productId = p.id,
                    name = r.name.ifBlank { p.nameEn.ifBlank { p.name } },
                    cost = r.cost.ifBlank { plain(p.costPrice) },
                    sell = r.sell.ifBlank { plain(p.price) }
                )
            }
        }
    }

    // Returns null and sets error on the first failed check, otherwise the lines ready to hand on.
    // It suspends because it may call newBarcode and findProduct.
    suspend fun toLines(): List<PurchaseLine>? {
        // Indices are kept from the full list so error messages name the visible row number: if
        // only the third row is filled and has no name, the message reads row 3.
        val filled = rows.withIndex().filter { !it.value.blank }
        if (filled.isEmpty()) { error.value = needItems; return null }
        for ((i, r) in filled) {
            if (r.name.isBlank()) { error.value = needName.format(i + 1); return null }
            // Only rows without a stock match need a selling price; matched rows may leave it
            // empty and take the stock price when the line is built.
            if (r.productId == 0L && r.sellPrice <= 0.0) { error.value = needSell.format(i + 1); return null }
        }
        // No barcode typed: mint one that is not taken yet
        val used = takenBarcodes.toMutableSet()
        val out = mutableListOf<PurchaseLine>()
        for ((_, r) in filled) {
            // A typed barcode is kept as typed, trimmed. An empty one calls newBarcode until the
            // result is non-blank and not in used; a blank result from a retry stops the whole
            // conversion with an error.
            val code = r.barcode.trim().ifEmpty {
                newBarcode().let { c ->
                    var x = c; while (x.isBlank() || used.contains(x)) { x = newBarcode(); if (x.isBlank()) { error.value = "Could not make a barcode"; return null } }; x
                }
            }
            used.add(code)
            // Rows sharing a barcode collapse into one line: rows with code A and quantities 2 and
            // 3 give a single line of quantity 5, keeping the name and prices of the first such
            // row.
            val existing = out.indexOfFirst { it.barcode == code }
            if (existing >= 0) {
                out[existing] = out[existing].copy(quantity = out[existing].quantity + r.quantity)
            } else {
                // Looked up again by the final code, so the line's productId comes from stock and
                // not from the row, and a minted code normally yields 0.
                val p = findProduct(code)
                out.add(
                    PurchaseLine(
                        productId = p?.id ?: 0L,
                        barcode = code,
                        name = r.name.trim(),
                        quantity = r.quantity,
                        unitCost = r.unitCost,
                        sellPrice = if (r.sellPrice > 0.0) r.sellPrice else (p?.price ?: 0.0),
                        category = if (categories != null) r.category.trim() else ""
                    )
                )
            }
        }
        error.value = null
        return out
    }

    // Counted and summed again on each recomposition, so the footer follows every edit. For
    // example, rows 2 × 1.25 and 3 × 0.5 give a total of 4.0 before round3.
    val filledRows = rows.filter { !it.blank }
    val total = CurrencyUtils.round3(filledRows.sumOf { it.quantity * it.unitCost })

    // Outside dismissal is ignored while busy, so a save in progress cannot lose its rows.
    CrossPlatformDialog(
        onDismissRequest = { if (!busy.value) onDismiss() },
        modifier = Modifier.widthIn(max = 1100.dp).fillMaxWidth(0.94f).fillMaxHeight(0.9f),
        title = {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.EditNote, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                Column(Modifier.weight(1f)) {
                    Text(
                        tr("Enter items by hand", "إدخال الأصناف يدوياً", "হাতে মাল এন্ট্রি"),
                        fontWeight = FontWeight.Bold
                    )
                    // With no company name the subtitle becomes a warning in orange saying the
                    // purchase goes under the general supplier.
                    Text(
                        text = if (company.isBlank()) needCompany else company,
                        color = if (company.isBlank()) Color(0xFFC2410C) else MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                IconButton(onClick = onDismiss, enabled = !busy.value) {
                    Icon(Icons.Default.Close, contentDescription = null)
                }
            }
        },
        content = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxSize()) {
                Text(
                    tr(
                        "Empty barcode = a new barcode is made. A barcode already in stock fills its name and prices. Enter goes to the next box.",
                        "باركود فارغ = يُنشأ باركود جديد. باركود موجود في المخزون يملأ الاسم والأسعار. Enter ينتقل للخانة التالية.",
                        "বারকোড খালি রাখলে নতুন বারকোড তৈরি হবে। স্টকে থাকা বারকোড দিলে নাম ও দাম নিজে বসবে। Enter চাপলে পরের ঘরে যাবে।"
                    ),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Row(
                    Modifier.fillMaxWidth().padding(end = 44.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    val h = MaterialTheme.typography.labelMedium
                    val c = MaterialTheme.colorScheme.onSurfaceVariant
                    Text("#", Modifier.width(24.dp), color = c, style = h, textAlign = TextAlign.Center)
                    Text(
                        tr("Item name *", "اسم الصنف *", "মালের নাম *"),
                        Modifier.weight(2.4f), color = c, style = h
                    )
                    Text(
                        tr("Barcode", "الباركود", "বারকোড"),
                        Modifier.weight(1.6f), color = c, style = h
                    )
                    Text(
                        tr("Qty", "الكمية", "পরিমাণ"),
                        Modifier.weight(0.7f), color = c, style = h
                    )
                    Text(
                        tr("Cost / unit", "التكلفة", "ক্রয় মূল্য"),
                        Modifier.weight(1.0f), color = c, style = h
                    )
                    Text(
                        tr("Sell price", "سعر البيع", "বিক্রয় মূল্য"),
                        Modifier.weight(1.0f), color = c, style = h
                    )
                    // The category column appears only when a category list is passed; the same
                    // null check decides whether lines carry a category.
                    if (categories != null) {
                        Text(
                            tr("Category", "الفئة", "ক্যাটাগরি"),
                            Modifier.weight(1.5f), color = c, style = h
                        )
                    }
                }
                LazyColumn(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Rows are keyed by their unique key, not their index, so row state stays with
                    // the right row as rows are added. Each item gets the shared list and
                    // read/increment access to the same nextKey counter.
                    itemsIndexed(rows, key = { _, r -> r.key }) { index, row ->
                        ManualRowItem(
                            index = index,
                            row = row,
                            rows = rows,
                            focus = focus,
                            scope = scope,
                            findProduct = findProduct,
                            categories = categories,
                            nextKey = { nextKey },
                            onNextKeyIncrement = { nextKey++ }
                        )
                    }
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Adds five empty rows at the end with fresh keys.
                    OutlinedButton(
                        onClick = { add(5) },
                        shape = RoundedCornerShape(10.dp)
                    ) {
                        Text("+ 5", fontWeight = FontWeight.ExtraBold)
                    }
                    Spacer(Modifier.weight(1f))
                    // The chips only report the choice through onPaidInFull; the selected one
                    // shows whatever paidInFull the caller passes back.
                    FilterChip(
                        selected = paidInFull,
                        onClick = { onPaidInFull(true) },
                        label = { Text(tr("Paid", "مدفوع", "পরিশোধিত")) }
                    )
                    FilterChip(
                        selected = !paidInFull,
                        onClick = { onPaidInFull(false) },
                        label = { Text(tr("On credit", "آجل", "বাকি")) }
                    )
                    Text(
                        text = "${filledRows.size} ${tr("items", "أصناف", "আইটেম")} • " +
                                CurrencyUtils.formatAmount(total, currency),
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.ExtraBold
                    )
                }
                // The banner appears only while a message is set.
                error.value?.let {
                    Surface(
                        shape = RoundedCornerShape(10.dp),
                        color = Color(0xFFFFF7ED),
                        border = BorderStroke(1.dp, Color(0xFFFDBA74))
                    ) {
                        Text(
                            text = it,
                            modifier = Modifier.fillMaxWidth().padding(10.dp),
                            color = Color(0xFF9A3412),
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    scope.launch {
                        // Busy is set before validation so a second tap is ignored; a failed
                        // check clears it again and leaves the dialog enabled.
                        if (busy.value) return@launch
                        busy.value = true
                        val lines = toLines() ?: run { busy.value = false; return@launch }
                        // The callback always clears busy; only a successful save closes the
                        // dialog, so after a failure the rows remain for another try.
                        onSave(lines) { ok -> busy.value = false; if (ok) onDismiss() }
                    }
                },
                enabled = !busy.value,
                shape = RoundedCornerShape(12.dp),
                contentPadding = PaddingValues(horizontal = 20.dp, vertical = 12.dp)
            ) {
                if (busy.value) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = MaterialTheme.colorScheme.onPrimary,
                        strokeWidth = 2.dp
                    )
                } else {
                    Icon(Icons.Default.PictureAsPdf, contentDescription = null, modifier = Modifier.size(18.dp))
                }
                Spacer(Modifier.width(8.dp))
                Text(
                    tr("Save, update stock & PDF", "حفظ وتحديث المخزون و PDF", "সেভ, স্টক আপডেট ও PDF"),
                    fontWeight = FontWeight.Bold
                )
            }
        },
        dismissButton = {
            OutlinedButton(
                onClick = {
                    scope.launch {
                        // Busy is set before validation, as for Save, so a second tap is ignored;
                        // the lines then go straight to onAddToList and the dialog closes.
                        if (busy.value) return@launch
                        busy.value = true
                        val lines = toLines() ?: run { busy.value = false; return@launch }
                        onAddToList(lines)
                        onDismiss()
                    }
                },
                enabled = !busy.value,
                shape = RoundedCornerShape(12.dp)
            ) {
                Text(tr("Add to the main list", "إضافة للقائمة الرئيسية", "মূল লিস্টে যোগ করুন"))
            }
        }
    )
}
