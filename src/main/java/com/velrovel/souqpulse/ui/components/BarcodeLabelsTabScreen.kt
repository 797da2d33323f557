/*
 * The barcode labels tab: tick products, set how many copies of each, preview the batch and print
 * it on the label printer named in the settings. A detail sticker for one product is printed from
 * the panel below the list.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velrovel.souqpulse.domain.model.Product
import com.velrovel.souqpulse.presentation.viewmodel.PosSettings
import com.velrovel.souqpulse.presentation.viewmodel.PosUiState
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel
import com.velrovel.souqpulse.utils.AppStrings
import com.velrovel.souqpulse.utils.CurrencyUtils
import com.velrovel.souqpulse.utils.DetailSticker
import com.velrovel.souqpulse.utils.LabelBatch
import com.velrovel.souqpulse.utils.LabelContent
import com.velrovel.souqpulse.utils.LabelOptions
import com.velrovel.souqpulse.utils.LabelSize
import com.velrovel.souqpulse.utils.StickerDesign
import com.velrovel.souqpulse.utils.StickerSize
import com.velrovel.souqpulse.utils.tr
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** One label per copy of each product, in the order given, with the settings' label options. */
internal fun labelBatchFor(products: List<Product>, copies: Map<Long, Int>, s: PosSettings): LabelBatch {
    // One store name is resolved from the language and both names, then shared by every label.
    val store = AppStrings.storeName(s.language, s.storeNameEn, s.storeNameAr)
    // A product with no entry in copies gives no labels; with copies {A→2, B→1} the batch is A, A,
    // B.
    val labels = products.flatMap { p ->
        List(copies[p.id] ?: 0) {
            // Each copy gets an equal LabelContent with trimmed name and barcode and the price
            // formatted with the settings' currency symbol.
            LabelContent(p.name.trim(), p.barcode.trim(), CurrencyUtils.formatAmount(p.price, s.currencySymbol), store)
        }
    }
    // The title uses the language from the settings passed in, and LabelOptions takes the price
    // and store-name switches from the same settings.
    return LabelBatch(tr(s.language, "Barcode labels", "ملصقات الباركود", "বারকোড লেবেল"), labels, LabelOptions(s.labelShowPrice, s.labelShowStoreName))
}

/** − count + stepper for a product's label copies. */
@Composable
internal fun BarcodeLabelCopiesBadge(product: Product, count: Int, copies: SnapshotStateMap<Long, Int>) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The minus button writes only when the count is above 1, so it stops at 1 and never
        // removes the product's key from copies.
        IconButton(onClick = { if (count > 1) copies[product.id] = count - 1 }, modifier = Modifier.size(28.dp)) {
            DetailStickerPanelSlots.decreaseIcon()
        }
        Text("$count", fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 4.dp))
        // No upper bound is checked; each click writes the count captured at the last composition
        // plus 1.
        IconButton(onClick = { copies[product.id] = count + 1 }, modifier = Modifier.size(28.dp)) {
            DetailStickerPanelSlots.increaseIcon()
        }
    }
}

/** The "Clear" button content of a label row. */
@Composable
internal fun RowScope.BarcodeLabelButtonContent() {
    Text(tr("Clear", "مسح", "মুছুন"), style = MaterialTheme.typography.labelSmall)
}

@Composable
internal fun LabelsTab(vm: PosViewModel, uiState: PosUiState, modifier: Modifier = Modifier) {
    val settings by vm.settings.collectAsState()
    val scope = rememberCoroutineScope()
    // Counts are keyed by product id, and a key being present is what puts a product into the
    // preview batch.
    val copies = remember { mutableStateMapOf<Long, Int>() }
    var query by remember { mutableStateOf("") }
    var preview by remember { mutableStateOf<LabelBatch?>(null) }
    var result by remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    val all = uiState.inventoryProducts
    // A blank query shows every product; otherwise the trimmed query matches the name ignoring
    // case, or the barcode with case kept.
    val shown = all.filter {
        query.isBlank() || it.name.contains(query.trim(), true) || it.barcode.contains(query.trim())
    }

    Column(modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SettingsHeading(tr("Barcode labels", "ملصقات الباركود", "বারকোড লেবেল"))
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                value = query, onValueChange = { query = it }, singleLine = true,
                placeholder = DetailStickerPanelSlots.searchPlaceholder,
                leadingIcon = DetailStickerPanelSlots.searchIcon,
                modifier = Modifier.weight(1f),
            )
            // Enabled only when some count is above 0. The batch is built from all inventory, not
            // shown, so ticked products hidden by the search still print, in inventory order.
            Button(
                enabled = copies.values.any { it > 0 },
                onClick = { preview = labelBatchFor(all.filter { copies.containsKey(it.id) }, copies, settings); result = null },
            ) {
                Icon(Icons.Default.Print, null, Modifier.size(18.dp))
                Spacer(Modifier.width(6.dp))
                // The number is the sum of all copies, so counts 2 and 3 show Preview (5).
                Text(tr("Preview", "معاينة", "প্রিভিউ") + " (${copies.values.sum()})")
            }
        }
        // The outcome message is green when ok and red otherwise.
        result?.let { (ok, msg) -> Text(msg, color = if (ok) DueGreen else BadRed, fontWeight = FontWeight.Bold) }
        // fill = false lets the list take only the height its rows need, within the remaining
        // space and at most 420 dp.
        LazyColumn(Modifier.weight(1f, fill = false).heightIn(max = 420.dp)) {
            // Keying by product id keeps each row tied to its product as the filter changes; the
            // trailing () calls the composable lambda BarcodeLabelRowContent returns.
            items(shown, key = { it.id }) { p ->
                BarcodeLabelRowContent(copies[p.id] ?: 0, p, copies, settings)()
                HorizontalDivider()
            }
        }
        // The panel gets the full product list, so its barcode lookup ignores the search query.
        DetailStickerPanel(vm, all, settings)
    }

    // The batch was built at click time, so copy edits made while the dialog is open do not change
    // what it prints.
    preview?.let { batch ->
        LabelPreviewDialog(
            batch = batch,
            labelSize = settings.labelSize,
            printerName = settings.labelPrinterName,
            onPrint = {
                scope.launch {
                    // Dispatchers.IO keeps the blocking print call off the main thread;
                    // LabelSize.fromKey turns the stored size key into a LabelSize.
                    val (ok, msg) = withContext(Dispatchers.IO) {
                        printLabels(batch.labels, batch.options, LabelSize.fromKey(settings.labelSize), settings)
                    }
                    // On success the message counts the batch's labels, such as "5 label(s) sent
                    // to the printer."; on failure the returned message follows "Printing failed:
                    // ".
                    result = ok to if (ok) tr(settings.language, "${batch.labels.size} label(s) sent to the printer.",
                        "تم إرسال ${batch.labels.size} ملصق إلى الطابعة.",
                        "${batch.labels.size} টি লেবেল প্রিন্টারে পাঠানো হয়েছে।")
                    else tr(settings.language, "Printing failed", "فشلت الطباعة", "প্রিন্ট ব্যর্থ হয়েছে") + ": $msg"
                    // Copies are cleared only on success, so after a failure the same selection
                    // can be printed again.
                    if (ok) copies.clear()
                }
            },
            onDismiss = { preview = null },
        )
    }
}

/** A detail sticker for one product: its design, size, extra lines and copies, then print. */
@Composable
internal fun DetailStickerPanel(vm: PosViewModel, products: List<Product>, settings: PosSettings) {
    val scope = rememberCoroutineScope()
    var code by remember { mutableStateOf("") }
    // Only an exact match of the trimmed code with a barcode counts; a blank code or no match
    // leaves product null and disables Print.
    val product = products.firstOrNull { code.isNotBlank() && it.barcode == code.trim() }
    var design by remember { mutableStateOf(StickerDesign.CLASSIC) }
    // These stay MutableState objects rather than delegated properties so the states themselves
    // can be passed to sendSticker.
    val size = remember { mutableStateOf(StickerSize.S_56x37) }
    val copies = remember { mutableStateOf(1) }
    // Detail lines are (key, value) pairs, starting with one empty pair so a line shows from the
    // start.
    val details = remember { androidx.compose.runtime.mutableStateListOf("" to "") }
    val printing = remember { mutableStateOf(false) }
    val result = remember { mutableStateOf<Pair<Boolean, String>?>(null) }

    HorizontalDivider(Modifier.padding(vertical = 8.dp))
    SettingsHeading(tr("Detail sticker", "ملصق التفاصيل", "বিস্তারিত স্টিকার"))
    // supportingText shows the matched product's name or nothing, and the clear icon appears only
    // while the field holds text.
    OutlinedTextField(
        value = code, onValueChange = { code = it }, singleLine = true,
        label = { Text(tr("Barcode", "الباركود", "বারকোড")) },
        supportingText = { Text(product?.name ?: "") },
        trailingIcon = { if (code.isNotEmpty()) IconButton(onClick = { code = "" }, content = DetailStickerPanelSlots.clearIcon) },
        modifier = Modifier.fillMaxWidth(),
    )
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        StickerDesign.entries.forEach { d ->
            FilterChip(selected = design == d, onClick = { design = d }, label = { Text(tr(d.en, d.ar, d.bn)) })
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // toInt truncates each size in mm, so a 57.5 mm width would read 57.
        StickerSize.entries.forEach { z ->
            FilterChip(selected = size.value == z, onClick = { size.value = z },
                label = { Text("${z.widthMm.toInt()}×${z.heightMm.toInt()}") })
        }
    }
    details.forEachIndexed { i, (k, v) ->
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Pair is immutable, so each edit replaces the element at i with a new pair keeping
            // the other half; that replacement is what the state list observes.
            OutlinedTextField(k, { details[i] = it to details[i].second }, singleLine = true, modifier = Modifier.weight(1f))
            OutlinedTextField(v, { details[i] = details[i].first to it }, singleLine = true, modifier = Modifier.weight(2f))
            // Removing can empty the list; the add-line button below puts a blank pair back.
            IconButton(onClick = { details.removeAt(i) }, content = DetailStickerPanelSlots.removeLineIcon)
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        androidx.compose.material3.TextButton(onClick = { details.add("" to "") }, content = DetailStickerPanelSlots.addLineButtonContent)
        Spacer(Modifier.weight(1f))
        // The sticker copy count stops at 1 on the way down.
        IconButton(onClick = { if (copies.value > 1) copies.value -= 1 }, content = DetailStickerPanelSlots.decreaseIcon)
        Text("${copies.value}", fontWeight = FontWeight.Bold)
        IconButton(onClick = { copies.value += 1 }, content = DetailStickerPanelSlots.increaseIcon)
        // Enabled only with a matched product and no print running. Lines with a blank key or
        // value are dropped, so [(Size, M), (Color, "")] keeps only Size; printing is set and
        // result cleared before the coroutine runs sendSticker.
        Button(enabled = product != null && !printing.value, onClick = {
            val p = product ?: return@Button
            val sticker = DetailSticker(
                p.name, details.filter { it.first.isNotBlank() && it.second.isNotBlank() }, p.barcode,
                CurrencyUtils.formatAmount(p.price, settings.currencySymbol),
                AppStrings.storeName(settings.language, settings.storeNameEn, settings.storeNameAr),
                design, settings.labelShowPrice, settings.labelShowStoreName,
            )
            printing.value = true; result.value = null
            scope.launch { sendSticker(settings.language, sticker, settings, copies, size, printing, result) }
        }) { Text(tr("Print", "طباعة", "প্রিন্ট")) }
    }
    // ifBlank turns a whitespace-only printer name into an empty string, so only a real name is
    // shown.
    Text(
        settings.labelPrinterName.ifBlank { "" },
        style = MaterialTheme.typography.labelSmall,
    )
    // With no printer name set, the default-printer slot is shown instead.
    if (settings.labelPrinterName.isBlank()) DetailStickerPanelSlots.defaultPrinterLabel()
    result.value?.let { (ok, msg) -> Text(msg, color = if (ok) DueGreen else BadRed) }
}
