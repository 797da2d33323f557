/*
 * Shows an editable grid of product rows, checks them, and hands the finished batch to the caller.
 * BulkAddBody keeps a remembered state list of BulkRow objects. On every recomposition it
 * recomputes duplicate barcodes, the ready and broken rows, and canSave, so the row highlighting,
 * hint text and save button all read the same values. Saving turns the ready rows into
 * ProductInput, fills blank barcodes with generated codes that are unique within the batch, and
 * then resets the grid. freshBarcode serves the "Generate missing" button.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.velrovel.souqpulse.domain.model.CategoryPath
import com.velrovel.souqpulse.domain.model.ProductInput
import com.velrovel.souqpulse.presentation.viewmodel.PosSettings
import com.velrovel.souqpulse.utils.BarcodeGenerator
import com.velrovel.souqpulse.utils.CurrencyUtils
import com.velrovel.souqpulse.utils.tr

/**
 * branchId is copied unchanged into every ProductInput, and onCategoryFound is passed through to
 * each row.
 */
@Composable
fun BulkAddBody(
    features: PosSettings,
    category: String,
    onCategoryFound: (String) -> Unit,
    onSave: (List<ProductInput>) -> Unit,
    branchId: Long = 0L,
    modifier: Modifier = Modifier,
) {
    // Starts with four blank rows; adding or removing rows from this list triggers recomposition.
    val rows = remember { mutableStateListOf(BulkRow(), BulkRow(), BulkRow(), BulkRow()) }
    val listState = rememberLazyListState()
    // Indices of rows whose barcode repeats one from an earlier row
    val seen = HashSet<String>()
    // seen is rebuilt on each recomposition, so the first occurrence is never flagged. For
    // barcodes "A", " A", "" and "B", trimming makes index 1 repeat index 0, the blank is skipped,
    // and the result is {1}.
    val dupBarcodes = rows.withIndex()
        .filter { (_, r) -> r.barcode.isNotBlank() && !seen.add(r.barcode.trim()) }
        .map { it.index }.toSet()
    // A flagged duplicate drops out of the batch, while its earlier twin can still be saved.
    val ready = rows.filterIndexed { i, r -> r.ready && i !in dupBarcodes }
    // A single broken row blocks saving for the whole batch, even when other rows are ready.
    val broken = rows.withIndex().count { (i, r) -> r.started && (!r.ready || i in dupBarcodes) }
    // A category is required only when fieldCategory is on; otherwise a blank category is saved as
    // "General".
    val categoryOk = !features.fieldCategory || CategoryPath.normalize(category).isNotBlank()
    val canSave = ready.isNotEmpty() && broken == 0 && categoryOk
    val cur = features.currencySymbol

    fun save() {
        // Repeats the button's enabled check, so save never runs on an invalid batch.
        if (!canSave) return
        // Seeds the set with the batch's own non-blank barcodes, so a generated code cannot clash
        // with a typed one.
        val used = ready.map { it.barcode.trim() }.filter { it.isNotEmpty() }.toHashSet()

        // Generates a barcode not yet used by this batch
        fun newBarcode(): String {
            var b: String
            // used.add both tests for a clash and records the new code, so two blank rows never
            // receive the same barcode.
            do {
                b = BarcodeGenerator.generateInStoreEan13()
            } while (!used.add(b))
            return b
        }

        // An unparsable price or cost becomes 0.0, a blank cost becomes 0.0, and stock that is not
        // an integer becomes 0.
        onSave(ready.map { r ->
            ProductInput(
                r.barcode.trim().ifEmpty { newBarcode() },
                r.name.trim(),
                r.nameAr.trim(),
                CurrencyUtils.parseAmount(r.price) ?: 0.0,
                if (r.cost.isBlank()) 0.0 else CurrencyUtils.parseAmount(r.cost) ?: 0.0,
                r.stock.trim().toIntOrNull() ?: 0,
                CategoryPath.normalize(category).ifBlank { "General" },
                branchId = branchId,
            )
        })
        // Because broken must be zero to reach this point, clearing discards only rows that were
        // never started.
        rows.clear()
        repeat(4) { rows.add(BulkRow()) }
    }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Column headers
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Spacer(Modifier.width(24.dp))
            // Columns vary based on features
            HeaderText(tr("Barcode (empty = auto)", "الباركود (فارغ = تلقائي)", "বারকোড (খালি = অটো)"), Modifier.weight(1.3f))
            HeaderText(tr("Name (English)", "الاسم (إنجليزي)", "নাম (ইংরেজি)"), Modifier.weight(1.6f))
            // The optional columns appear only while their feature flag is on.
            if (features.fieldArabicName) HeaderText(tr("Arabic (auto)", "عربي (تلقائي)", "আরবি (অটো)"), Modifier.weight(1.4f))
            if (features.fieldCostPrice) HeaderText(tr("Cost", "التكلفة", "কেনা") + " ($cur)", Modifier.weight(0.8f))
            HeaderText(tr("Selling", "البيع", "বিক্রি") + " ($cur)", Modifier.weight(0.8f))
            HeaderText(tr("Stock", "المخزون", "স্টক"), Modifier.weight(0.6f))
            Spacer(Modifier.width(32.dp))
        }

        // Caps the list at 480 dp; taller content scrolls inside it.
        LazyColumn(
            modifier = Modifier.fillMaxWidth().heightIn(max = 480.dp),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // onRemove keeps at least one row in the grid.
            itemsIndexed(rows) { index, row ->
                BulkRowUi(
                    index = index,
                    row = row,
                    isDup = index in dupBarcodes,
                    features = features,
                    category = category,
                    onCategoryFound = onCategoryFound,
                    currency = cur,
                    onRemove = { if (rows.size > 1) rows.removeAt(index) },
                    rows = rows,
                )
            }
        }

        // Bottom bar
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Adds three blank rows at the end.
            OutlinedButton(
                onClick = { repeat(3) { rows.add(BulkRow()) } },
                modifier = Modifier.skipFocus(),
                shape = RoundedCornerShape(12.dp),
            ) { Text(tr("+ 3 rows", "+ 3 صفوف", "+ ৩ লাইন")) }

            // Fills only rows that have a name but no barcode. Each freshBarcode call rereads
            // every row, including those filled earlier in this loop, so the generated codes stay
            // distinct.
            OutlinedButton(
                onClick = {
                    rows.filter { it.name.isNotBlank() && it.barcode.isBlank() }.forEach { row ->
                        row.barcode = freshBarcode(rows)
                    }
                },
                modifier = Modifier.skipFocus(),
                shape = RoundedCornerShape(12.dp),
            ) { Text(tr("Generate missing", "توليد الناقص", "নেই গুলো বানান")) }

            Spacer(Modifier.weight(1f))

            // Precedence is the missing category first, then broken rows, and otherwise the ready
            // count.
            val hint = when {
                !categoryOk -> tr("Pick a category on the left", "اختر فئة من اليسار", "বাঁ পাশ থেকে ক্যাটাগরি বাছুন")
                broken > 0 -> tr(
                    "$broken line(s) need a name, a selling price, or a different barcode",
                    "$broken سطر يحتاج اسماً وسعر بيع أو باركوداً مختلفاً",
                    "$broken টি লাইনে নাম, বিক্রির দাম বা আলাদা বারকোড লাগবে",
                )
                else -> tr("${ready.size} item(s) ready", "${ready.size} صنف جاهز", "${ready.size} টি আইটেম তৈরি")
            }
            Text(hint,
                color = if (broken > 0 || !categoryOk) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelLarge,
            )

            Button(
                onClick = { save() },
                enabled = canSave,
                shape = RoundedCornerShape(12.dp),
            ) {
                Text(tr("Save ${ready.size} items", "حفظ ${ready.size} صنف", "${ready.size} টি আইটেম সেভ করুন"), fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * Checks the trimmed barcode of every row, blanks included, and retries until the code is absent.
 * It does not record the result, so uniqueness across calls depends on the caller writing each
 * code into a row before the next call.
 */
internal fun freshBarcode(rows: List<BulkRow>): String {
    val taken = rows.map { it.barcode.trim() }.toHashSet()
    var b: String
    do {
        b = BarcodeGenerator.generateInStoreEan13()
    } while (b in taken)
    return b
}

/**
 * A single-line bold label in onSurfaceVariant, used for the grid's column headers.
 */
@Composable
private fun HeaderText(text: String, modifier: Modifier) {
    Text(
        text,
        modifier,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
        style = MaterialTheme.typography.labelMedium,
    )
}
