/*
 * One row of the hand-entry purchase dialog: name, barcode, quantity, cost, selling price, an
 * optional category and a remove button, in the dialog's column widths. Leaving the barcode box
 * looks the code up in stock and fills the empty name and prices from it.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.velrovel.souqpulse.domain.model.Product
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Every edit goes through update, which finds this row in rows by its key rather than by index, so
 * a row that was removed or shifted meanwhile is never written into the wrong slot. Each key taken
 * from nextKey is followed by a call to onNextKeyIncrement.
 */
@Composable
internal fun ManualRowItem(
    index: Int,
    row: ManualRow,
    rows: SnapshotStateList<ManualRow>,
    focus: FocusManager,
    scope: CoroutineScope,
    findProduct: suspend (String) -> Product?,
    categories: List<String>?,
    nextKey: () -> Long,
    onNextKeyIncrement: () -> Unit,
) {
    val enterKey = remember(focus) { ManualPurchaseItemsDialogEnterKey(focus) }

    // Replaces this row; when the last row gets content, one empty row is added below it.
    fun update(r: ManualRow) {
        // If the row is no longer in rows, for example because it was removed while a lookup was
        // running, the edit is dropped.
        val i = rows.indexOfFirst { it.key == row.key }.takeIf { it >= 0 } ?: return
        rows[i] = r
        // Only the last row grows the list: typing into row 3 of 3 adds row 4, while later edits
        // to row 3 add nothing because it is no longer last.
        if (i == rows.lastIndex && !r.blank) { rows.add(ManualRow(nextKey())); onNextKeyIncrement() }
    }
    // Callbacks read the live copy from rows, since the row parameter may come from an older
    // composition and would undo edits made since then; the parameter is only a fallback once the
    // row is gone.
    fun current(): ManualRow = rows.firstOrNull { it.key == row.key } ?: row

    fun lookup() {
        val code = current().barcode.trim()
        // An empty barcode unlinks the product, and the write happens only when a link exists.
        if (code.isEmpty()) { if (current().productId != 0L) update(current().copy(productId = 0L)); return }
        scope.launch {
            val p = findProduct(code)
            val r = current()
            // The lookup suspends, so the barcode may have changed meanwhile: a lookup for 123
            // that returns after the box reads 1234 is discarded.
            if (r.barcode.trim() != code) return@launch
            // No match unlinks the row; a match links the product and fills only a blank name,
            // cost and sell, so typed values are kept, with the name taken from nameEn and then
            // from name.
            update(
                if (p == null) r.copy(productId = 0L)
                else r.copy(
                    productId = p.id,
                    name = r.name.ifBlank { p.nameEn.ifBlank { p.name } },
                    cost = r.cost.ifBlank { plain(p.costPrice) },
                    sell = r.sell.ifBlank { plain(p.price) },
                )
            )
        }
    }

    // Accepts digits, dot and comma only; an empty string passes so a box can be cleared, 12,5
    // passes, and -3 is refused.
    val amount: (String) -> Boolean = { v -> v.all { it.isDigit() || it == '.' || it == ',' } }
    val field = Modifier.onPreviewKeyEvent(enterKey)
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("${index + 1}", Modifier.width(24.dp), textAlign = TextAlign.Center)
        OutlinedTextField(
            row.name, { update(current().copy(name = it)) }, field.weight(2.4f), singleLine = true,
            supportingText = if (row.productId != 0L) ManualPurchaseSlots.inStockTextShared else null
        )
        OutlinedTextField(
            row.barcode, { update(current().copy(barcode = it.trim())) },
            field.weight(1.6f).onFocusChanged { if (!it.isFocused) lookup() },
            singleLine = true, placeholder = ManualPurchaseSlots.autoTextShared
        )
        OutlinedTextField(
            row.qty, { v -> if (v.all(Char::isDigit)) update(current().copy(qty = v)) }, field.weight(0.7f), singleLine = true
        )
        OutlinedTextField(
            row.cost, { v -> if (amount(v)) update(current().copy(cost = v)) }, field.weight(1.0f), singleLine = true,
            placeholder = ManualPurchaseSlots.costPlaceholder
        )
        OutlinedTextField(
            row.sell, { v -> if (amount(v)) update(current().copy(sell = v)) }, field.weight(1.0f), singleLine = true,
            placeholder = ManualPurchaseSlots.sellPricePlaceholder
        )
        // A null list hides the column; an empty list shows it without a placeholder.
        if (categories != null) {
            OutlinedTextField(
                row.category, { update(current().copy(category = it)) }, field.weight(1.5f), singleLine = true,
                placeholder = categories.firstOrNull()?.let { c -> { Text(c) } }
            )
        }
        // With more than one row this row is removed; a lone row is instead replaced by a blank
        // row with a fresh key, so its boxes start empty and the list keeps one row.
        IconButton(
            onClick = {
                val i = rows.indexOfFirst { it.key == row.key }
                if (rows.size > 1 && i >= 0) rows.removeAt(i)
                else if (i >= 0) { rows[i] = ManualRow(nextKey()); onNextKeyIncrement() }
            },
            modifier = Modifier.size(36.dp),
            content = ManualPurchaseSlots.closeIconErrorShared
        )
    }
}
