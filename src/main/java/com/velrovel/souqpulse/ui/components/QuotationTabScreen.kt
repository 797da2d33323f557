/*
 * The quotations screen: a form that builds a price quotation for a customer from scanned,
 * searched or typed lines, and the list of saved quotations. Saving goes through the view model's
 * saveQuotation (store, PDF and, for the WhatsApp button, sending); the running form is kept as
 * the "quotation" draft so it survives closing the screen.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velrovel.souqpulse.domain.model.Product
import com.velrovel.souqpulse.domain.model.Quotation
import com.velrovel.souqpulse.domain.model.QuotationLine
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel
import com.velrovel.souqpulse.presentation.viewmodel.saveQuotationPdf
import com.velrovel.souqpulse.presentation.viewmodel.sendQuotationPdf
import com.velrovel.souqpulse.utils.CurrencyUtils
import com.velrovel.souqpulse.utils.Drafts
import com.velrovel.souqpulse.utils.QuotationPdf
import com.velrovel.souqpulse.utils.QuotationStore
import com.velrovel.souqpulse.utils.WhatsAppSender
import com.velrovel.souqpulse.utils.tr
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Looks the scanned or typed text up: an exact barcode adds that product (one more piece when its
 * line is already there), a single name match adds that product, several matches are offered as
 * [suggestions], and no match leaves the text in [notFound] so it can be added as a typed line.
 */
internal fun quotationTabSubmitScan(
    scope: CoroutineScope,
    scanText: MutableState<String>,
    findProduct: suspend (String) -> Product?,
    suggestProducts: (String) -> List<Product>,
    lines: SnapshotStateList<QuotationLine>,
    suggestions: MutableState<List<Product>>,
    notFound: MutableState<String>,
    scanFocus: FocusRequester,
) {
    // Blank or whitespace-only text returns at once, so an empty submit neither clears the hints
    // nor starts a lookup.
    val text = scanText.value.trim()
    if (text.isEmpty()) return
    // The lookup runs in a coroutine because findProduct suspends; the field text stays unless a
    // product is added, so a multi-match or not-found result leaves it there to edit.
    scope.launch {
        val hit = findProduct(text)
        // Name suggestions are asked for only when no barcode matched.
        val matches = if (hit == null) suggestProducts(text) else emptyList()
        // A barcode hit wins; otherwise exactly one suggestion counts as a find, so a text
        // matching one product adds it, while two matches add nothing and are listed instead.
        val product = hit ?: matches.singleOrNull()
        // Both old notices are cleared before the new result is set, so at most one of the
        // not-found notice and the suggestion list shows.
        notFound.value = ""
        suggestions.value = emptyList()
        when {
            product != null -> { addQuotationProduct(lines, product); scanText.value = "" }
            matches.isNotEmpty() -> suggestions.value = matches
            else -> notFound.value = text
        }
        // Focus goes back to the scan field in every case; runCatching keeps a throwing focus
        // request from ending the coroutine.
        runCatching { scanFocus.requestFocus() }
    }
}

/** Reads the saved quotations, newest first, into [saved]. */
internal suspend fun quotationTabReload(saved: MutableState<List<Quotation>>) {
    // The store is read on the IO dispatcher; the state is then set from the caller's context.
    saved.value = withContext(Dispatchers.IO) { QuotationStore.getAll() }
}

/** Adds one piece of [p]: a product already on the quotation gets its quantity raised. */
private fun addQuotationProduct(lines: SnapshotStateList<QuotationLine>, p: Product) {
    // A line counts as the same product only when both its id and its barcode match, so a line
    // with the same barcode but another id gets a new line beside it.
    val i = lines.indexOfFirst { it.productId == p.id && it.barcode == p.barcode }
    // The line is replaced with a copy rather than changed in place, so the snapshot list sees the
    // change and the rows and totals recompose.
    if (i >= 0) lines[i] = lines[i].copy(quantity = lines[i].quantity + 1)
    else lines.add(QuotationLine(productId = p.id, barcode = p.barcode, name = p.name, quantity = 1, unitPrice = p.price))
}

/** The lines of the stored "quotation" draft. */
private fun draftLines(d: org.json.JSONObject?): List<QuotationLine> {
    // No draft, or a draft without a "lines" array, gives an empty list.
    val arr = d?.optJSONArray("lines") ?: return emptyList()
    // Entries that are not objects are skipped; missing fields fall back to id 0, empty text,
    // quantity 1 and price 0.0. The arguments below are positional, so their order must follow
    // QuotationLine's constructor.
    return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map {
        QuotationLine(it.optLong("productId"), it.optString("barcode"), it.optString("name"),
            it.optInt("qty", 1), it.optDouble("price", 0.0))
    }
}

/** Renders a saved quotation again and sends it to its customer on WhatsApp. */
private fun sendSavedQuotation(vm: PosViewModel, scope: CoroutineScope, q: Quotation) {
    // Three steps in order: the phone must give a WhatsApp number, the PDF must be written, then
    // it is sent; each failure shows a notice and stops before the next step.
    scope.launch {
        // The phone is normalized with the country code from settings; null means no usable
        // number, and then no PDF is rendered at all.
        val digits = WhatsAppSender.normalizePhone(q.customerPhone, vm.uiState.value.settings.whatsappCountryCode)
        if (digits == null) {
            vm.notify(vm.t("No WhatsApp number", "لا يوجد رقم واتساب", "WhatsApp নম্বর নেই")); return@launch
        }
        // Writing the PDF and sending run on the IO dispatcher; the notices are raised back in the
        // launching scope.
        val pdf = withContext(Dispatchers.IO) { vm.saveQuotationPdf(q) }
        if (pdf == null) {
            vm.notify(vm.t("Failed to write PDF file", "تعذّر حفظ ملف PDF", "PDF ফাইল সংরক্ষণ করা যায়নি")); return@launch
        }
        val res = withContext(Dispatchers.IO) {
            // The caption is the translated word followed by the quotation's number.
            sendQuotationPdf(digits, pdf, vm.t("Quotation ", "عرض سعر ", "কোটেশন ") + q.number)
        }
        // When WhatsApp could not be opened, the notice also shows the res.via text as returned.
        if (!res.opened) vm.notify(vm.t("Could not open WhatsApp", "تعذّر فتح واتساب", "WhatsApp খোলা যায়নি") + ": " + res.via)
    }
}

/** Renders a saved quotation again and opens its PDF. */
private fun openSavedQuotation(vm: PosViewModel, scope: CoroutineScope, q: Quotation) {
    // The same render as sending but with no phone check; a null file shows the write-failure
    // notice, otherwise the file is opened.
    scope.launch {
        val pdf = withContext(Dispatchers.IO) { vm.saveQuotationPdf(q) }
        if (pdf == null) vm.notify(vm.t("Failed to write PDF file", "تعذّر حفظ ملف PDF", "PDF ফাইল সংরক্ষণ করা যায়নি"))
        else vm.openFile(pdf)
    }
}

/** The quotations screen; [onDismiss] closes it. */
@Composable
fun QuotationTab(vm: PosViewModel, onDismiss: () -> Unit) {
    // Settings come from the collected UI state, so a change of currency or VAT recomposes the
    // screen and its totals.
    val uiState by vm.uiState.collectAsState()
    val settings = uiState.settings
    val cur = settings.currencySymbol
    val scope = rememberCoroutineScope()
    // The draft is read once when the screen enters composition; the fields below start from it,
    // and the save effect below writes their changes back.
    val draft = remember { Drafts.read("quotation") }
    val name = remember { mutableStateOf(draft?.optString("name").orEmpty()) }
    val phone = remember { mutableStateOf(draft?.optString("phone").orEmpty()) }
    val note = remember { mutableStateOf(draft?.optString("note").orEmpty()) }
    // Without a draft, or without validDays in it, validity starts at 7 days.
    val validDays = remember { mutableStateOf(draft?.optInt("validDays", 7) ?: 7) }
    // Draft lines go into a snapshot list, so adding, removing or replacing a line recomposes the
    // rows and totals.
    val lines = remember { mutableStateListOf<QuotationLine>().apply { addAll(draftLines(draft)) } }
    val scanText = remember { mutableStateOf("") }
    val suggestions = remember { mutableStateOf<List<Product>>(emptyList()) }
    val notFound = remember { mutableStateOf("") }
    val scanFocus = remember { FocusRequester() }
    val saved = remember { mutableStateOf<List<Quotation>>(emptyList()) }
    val showHistory = remember { mutableStateOf(false) }
    // Id of the saved quotation expanded in the history; null means none is open.
    val openSaved = remember { mutableStateOf<Long?>(null) }
    // The stored quotation and its PDF after a save; while non-null, the saved dialog at the end
    // of this function shows.
    val lastSaved = remember { mutableStateOf<Pair<Quotation, File>?>(null) }
    // Filled by the first effect; until then name suggestions search an empty list.
    val allProducts = remember { mutableStateOf<List<Product>>(emptyList()) }
    val saveQuotation = remember(vm) { SaveQuotationReference(vm) }
    val findProduct = remember(vm) { vm.findProductByBarcodeRef() }
    // Not remembered, but it reads allProducts.value each time it is called, so it always searches
    // the latest loaded list.
    val suggestProducts: (String) -> List<Product> = { q -> productSuggestions(allProducts.value, q) }
    val snackbar = remember { SnackbarHostState() }
    // This screen covers the dashboard's snackbar, so the view model's notices show here too.
    LaunchedEffect(vm) { vm.messages.collect(SnackbarMessageCollector(snackbar)) }

    // Runs once on entry: products, then the saved list, then focus on the scan field, each step
    // waiting for the one before.
    LaunchedEffect(Unit) {
        allProducts.value = withContext(Dispatchers.IO) { vm.allProductsForOffers() }
        reloadQuotationsSaved(saved)
        runCatching { scanFocus.requestFocus() }
    }
    // The keys include a copy of the lines, so any change to a field or a line restarts the effect
    // and saves the draft again; a newer change cancels a save still in progress.
    LaunchedEffect(name.value, phone.value, note.value, validDays.value, lines.toList()) {
        // The empty flag needs no lines and a blank name, phone and note; valid days are not part
        // of it.
        val empty = lines.isEmpty() && name.value.isBlank() && phone.value.isBlank() && note.value.isBlank()
        withContext(Dispatchers.IO) { saveQuotationDraft(empty, name, phone, note, validDays, lines.toList()) }
    }

    // Built fresh from the form on each call: text is trimmed, and VAT is the settings rate only
    // when VAT is enabled, else 0.0.
    fun current() = Quotation(
        customerName = name.value.trim(), customerPhone = phone.value.trim(), items = lines.toList(),
        note = note.value.trim(), validDays = validDays.value,
        vatPercent = if (settings.enableVat) settings.vatRatePercent else 0.0,
    )
    val noItems = tr("Add at least one item", "أضف صنفاً واحداً على الأقل", "অন্তত একটি আইটেম যোগ করুন")
    // send is true for the WhatsApp button and false for the PDF button; an empty line list stops
    // with a notice before anything is saved.
    fun save(send: Boolean) {
        if (lines.isEmpty()) { vm.notify(noItems); return }
        // On success the pair is kept so the saved dialog shows, the PDF is opened only for a
        // plain save, and the saved list is reloaded so the count and history include the new one.
        saveQuotation(current(), send) { stored, pdf ->
            lastSaved.value = stored to pdf
            if (!send) vm.openFile(pdf)
            scope.launch { reloadQuotationsSaved(saved) }
        }
    }
    // Clears every form field and scan hint; the draft effect then runs again with an empty form.
    fun startNew() {
        lines.clear(); name.value = ""; phone.value = ""; note.value = ""; validDays.value = 7
        scanText.value = ""; notFound.value = ""; suggestions.value = emptyList()
    }

    // The Box lets the snackbar host, placed after the column, draw over the bottom of the form.
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(tr("Quotations", "عروض الأسعار", "কোটেশন"), fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.width(8.dp))
                FilterChip(selected = !showHistory.value, onClick = { showHistory.value = false },
                    label = QuotationTabSlots.getNewQuotationLabel(),
                    leadingIcon = QuotationTabSlots.getNewQuotationIcon())
                // Choosing Saved also reloads the list; the count in its label is the size of the
                // last load.
                FilterChip(selected = showHistory.value, onClick = { showHistory.value = true; scope.launch { reloadQuotationsSaved(saved) } },
                    label = { Text(tr("Saved", "المحفوظة", "সংরক্ষিত") + " (${saved.value.size})") },
                    leadingIcon = QuotationTabSlots.getHistoryIcon())
                Spacer(Modifier.weight(1f))
                TextButton(onClick = { vm.openFile(QuotationPdf.defaultFolder()) }, content = QuotationTabSlots.getPdfFolderButtonContent())
                IconButton(onClick = onDismiss, content = QuotationTabSlots.getCloseIcon())
            }
            Spacer(Modifier.padding(4.dp))
            // The chips swap the body between the history and the form; the form's state is held
            // above, so switching back keeps what was typed.
            if (showHistory.value) {
                QuotationHistory(saved.value, openSaved, cur,
                    onPdf = { openSavedQuotation(vm, scope, it) },
                    onWhatsApp = { sendSavedQuotation(vm, scope, it) })
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                    OutlinedTextField(name.value, { name.value = it }, Modifier.weight(1f), singleLine = true,
                        label = QuotationTabSlots.getCustomerNameLabel())
                    OutlinedTextField(phone.value, { phone.value = it }, Modifier.weight(1f), singleLine = true,
                        label = QuotationTabSlots.getPhoneLabel())
                    // Non-digits are dropped and at most three digits kept, e.g. "1a5" becomes 15;
                    // text that leaves no digits parses to null and keeps the old value.
                    OutlinedTextField(validDays.value.toString(), { v -> v.filter { it.isDigit() }.take(3).toIntOrNull()?.let { validDays.value = it } },
                        Modifier.width(130.dp), singleLine = true,
                        label = { Text(tr("Valid days", "أيام الصلاحية", "মেয়াদ (দিন)")) })
                }
                OutlinedTextField(note.value, { note.value = it }, Modifier.fillMaxWidth(), singleLine = true,
                    label = QuotationTabSlots.getNoteLabel())
                Spacer(Modifier.padding(4.dp))
                // Typing clears the not-found notice; key presses go to QuotationScanKeyHandler,
                // which gets the same state the scan function works on.
                OutlinedTextField(
                    scanText.value, { scanText.value = it; notFound.value = "" },
                    Modifier.fillMaxWidth().focusRequester(scanFocus).onPreviewKeyEvent(
                        QuotationScanKeyHandler(scope, scanText, findProduct, suggestProducts, lines, suggestions, notFound, scanFocus)
                    ),
                    singleLine = true,
                    placeholder = QuotationTabSlots.getScanPlaceholder(),
                    leadingIcon = QuotationTabSlots.getScannerIcon(),
                )
                // Only set by a scan that found neither a barcode nor any name match.
                if (notFound.value.isNotEmpty()) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(tr("Not found: ", "غير موجود: ", "পাওয়া যায়নি: ") + notFound.value, color = BadRed, modifier = Modifier.weight(1f))
                        // The typed line uses the unfound text as its name with an empty barcode
                        // and price 0.0; the price is then typed on its row.
                        TextButton(onClick = {
                            lines.add(QuotationLine(barcode = "", name = notFound.value, quantity = 1, unitPrice = 0.0))
                            notFound.value = ""; scanText.value = ""
                            runCatching { scanFocus.requestFocus() }
                        }) { Text(tr("Add as a typed line", "أضف كسطر مكتوب", "লিখিত লাইন হিসেবে যোগ করুন")) }
                    }
                }
                // Clicking a suggestion adds its product as a single match would, then clears the
                // suggestions and the field.
                suggestions.value.forEach { p ->
                    Text("${p.name}  ·  ${p.barcode}  ·  ${CurrencyUtils.formatAmount(p.price, cur)}",
                        Modifier.fillMaxWidth().clickable {
                            addQuotationProduct(lines, p); suggestions.value = emptyList(); scanText.value = ""
                            runCatching { scanFocus.requestFocus() }
                        }.padding(8.dp))
                }
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    if (lines.isEmpty()) {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            QuotationTabSlots.getEmptyItems()()
                        }
                    } else {
                        LazyColumn(Modifier.fillMaxSize()) {
                            // Each row gets its index in the live list and writes its edits back
                            // at that index; the copy gives the lazy column a fixed snapshot to
                            // lay out.
                            itemsIndexed(lines.toList()) { i, l -> QuotationLineRow(l, cur, lines, i) }
                        }
                    }
                }
                // Totals come from a fresh Quotation on every recomposition, so they follow each
                // line edit and each VAT setting change.
                val q = current()
                HorizontalDivider()
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp),
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
                    Column(Modifier.weight(1f)) {
                        // A VAT above 0.0005 shows the subtotal and VAT rows; otherwise only the
                        // total is shown.
                        if (q.vat > 0.0005) {
                            Text(tr("Subtotal", "المجموع الفرعي", "সাবটোটাল") + ": " + CurrencyUtils.formatAmount(q.subtotal, cur))
                            Text(tr("VAT", "الضريبة", "ভ্যাট") + ": " + CurrencyUtils.formatAmount(q.vat, cur))
                        }
                        Text(tr("Total", "الإجمالي", "মোট") + ": " + CurrencyUtils.formatAmount(q.total, cur),
                            fontWeight = FontWeight.Bold, fontSize = 18.sp)
                    }
                    // Clears the form without saving; the saved list is left as it is.
                    OutlinedButton(onClick = { startNew() }, content = QuotationTabSlots.getClearButtonContent())
                    Button(onClick = { save(true) }, colors = ButtonDefaults.buttonColors(containerColor = WhatsAppGreen),
                        content = QuotationTabSlots.getWhatsAppBoldButtonContent())
                    Button(onClick = { save(false) }, content = QuotationTabSlots.getSavePdfButtonContent())
                }
            }
        }
        SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter))
    }

    // Shown after a save: Start new also clears the form, while OK keeps it so the same lines can
    // be changed and saved again.
    lastSaved.value?.let { (stored, pdf) ->
        AlertDialog(
            onDismissRequest = { lastSaved.value = null },
            title = { Text(tr("Quotation saved", "تم حفظ عرض السعر", "কোটেশন সেভ হয়েছে") + " · " + stored.number) },
            text = {
                Column {
                    Text(stored.customerName)
                    Text(tr("Total", "الإجمالي", "মোট") + ": " + CurrencyUtils.formatAmount(stored.total, cur), fontWeight = FontWeight.Bold)
                    Text(pdf.absolutePath, color = DesignTokens.TextSecondary, fontSize = 12.sp)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(top = 12.dp)) {
                        OutlinedButton(onClick = { vm.openFile(pdf) }, content = QuotationTabSlots.getOpenPdfButtonContent())
                        // Sends the stored copy rather than the form, so edits made after saving
                        // do not change what is sent.
                        OutlinedButton(onClick = { sendSavedQuotation(vm, scope, stored) },
                            content = QuotationTabSlots.getWhatsAppButtonContent())
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { lastSaved.value = null; startNew() }, content = QuotationTabSlots.getStartNewButtonContent())
            },
            dismissButton = {
                TextButton(onClick = { lastSaved.value = null }, content = QuotationTabSlots.getOkButtonContent())
            },
        )
    }
}

/** One line of the open quotation: quantity steps, unit price and removal. */
@Composable
private fun QuotationLineRow(l: QuotationLine, cur: String, lines: SnapshotStateList<QuotationLine>, i: Int) {
    // The text is keyed by the line's product id, barcode and name, not by its price, so a price
    // update from typing keeps partial text such as "1." while a row showing a different line
    // starts fresh.
    var priceText by remember(l.productId, l.barcode, l.name) {
        // A zero price shows as empty so the placeholder appears; others show three decimals in
        // the US locale, so the separator is a dot, e.g. 2.5 shows "2.500".
        mutableStateOf(if (l.unitPrice == 0.0) "" else "%.3f".format(java.util.Locale.US, l.unitPrice))
    }
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        Column(Modifier.weight(1f)) {
            Text(l.name, fontWeight = FontWeight.SemiBold, maxLines = 1)
            if (l.barcode.isNotBlank()) Text(l.barcode, fontSize = 12.sp, color = DesignTokens.TextSecondary)
        }
        // Minus stops at 1; a line leaves the quotation only through the delete button.
        IconButton(onClick = { if (l.quantity > 1) lines[i] = l.copy(quantity = l.quantity - 1) },
            content = QuotationTabSlots.getRemoveIcon())
        Text(l.quantity.toString(), fontWeight = FontWeight.Bold)
        IconButton(onClick = { lines[i] = l.copy(quantity = l.quantity + 1) },
            content = QuotationTabSlots.getAddIcon())
        OutlinedTextField(
            priceText,
            { v ->
                val t = v.filter { it.isDigit() || it == '.' }
                // Only digits and dots are kept, e.g. "1,5" becomes "15"; the text is kept as
                // typed even when it does not parse as a number.
                priceText = t
                // Text that does not parse, such as "" or "1.2.3", sets the line's price to 0.0.
                lines[i] = l.copy(unitPrice = t.toDoubleOrNull() ?: 0.0)
            },
            Modifier.width(130.dp), singleLine = true,
            placeholder = QuotationTabSlots.getZeroAmountPlaceholder(),
        )
        // The line total comes from QuotationLine itself and is formatted with the currency
        // symbol.
        Text(CurrencyUtils.formatAmount(l.lineTotal, cur), Modifier.width(130.dp).padding(start = 8.dp), fontWeight = FontWeight.Bold)
        // Removes the line at the index this row was given.
        IconButton(onClick = { lines.removeAt(i) }, content = QuotationTabSlots.getDeleteIcon())
    }
}

/** The saved quotations; a click opens a quotation's lines and totals. */
@Composable
private fun QuotationHistory(
    saved: List<Quotation>, open: MutableState<Long?>, cur: String,
    onPdf: (Quotation) -> Unit, onWhatsApp: (Quotation) -> Unit,
) {
    // An empty list shows only the empty-history slot and no list.
    if (saved.isEmpty()) {
        QuotationTabSlots.getEmptyHistory()()
        return
    }
    LazyColumn(Modifier.fillMaxSize()) {
        // Rows are keyed by quotation id, so each row keeps its place and state when the list
        // reloads.
        items(saved, key = { it.id }) { q ->
            Surface(tonalElevation = if (open.value == q.id) 2.dp else 0.dp, modifier = Modifier.fillMaxWidth()) {
                // A click opens this quotation, or closes it when it is already open; open holds a
                // single id, so opening one closes any other.
                Column(Modifier.clickable { open.value = if (open.value == q.id) null else q.id }.padding(8.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(q.number, fontWeight = FontWeight.Bold)
                        // Only the first 16 characters of the timestamp are shown.
                        Text(q.timestamp.take(16), color = DesignTokens.TextSecondary)
                        Text(q.customerName, Modifier.weight(1f), maxLines = 1)
                        Text(CurrencyUtils.formatAmount(q.total, cur), fontWeight = FontWeight.Bold)
                        OutlinedButton(onClick = { onPdf(q) }, content = QuotationTabSlots.getPdfButtonContent())
                        OutlinedButton(onClick = { onWhatsApp(q) }, content = QuotationTabSlots.getWhatsAppButtonContent())
                    }
                    if (open.value == q.id) {
                        if (q.customerPhone.isNotBlank()) Text(q.customerPhone, color = DesignTokens.TextSecondary)
                        q.items.forEach { l ->
                            Row(Modifier.fillMaxWidth().padding(start = 16.dp)) {
                                Text(l.name, Modifier.weight(1f))
                                Text("${l.quantity} × ${CurrencyUtils.formatAmount(l.unitPrice, cur)} = ${CurrencyUtils.formatAmount(l.lineTotal, cur)}")
                            }
                        }
                        // The same VAT threshold as the form's totals decides whether subtotal and
                        // VAT rows show.
                        if (q.vat > 0.0005) {
                            Text(tr("Subtotal", "المجموع الفرعي", "সাবটোটাল") + ": " + CurrencyUtils.formatAmount(q.subtotal, cur), Modifier.padding(start = 16.dp))
                            Text(tr("VAT", "الضريبة", "ভ্যাট") + ": " + CurrencyUtils.formatAmount(q.vat, cur), Modifier.padding(start = 16.dp))
                        }
                        // A blank validity hides this line.
                        if (q.validUntil.isNotBlank()) {
                            Text(tr("Valid until", "صالح حتى", "মেয়াদ") + " " + q.validUntil, Modifier.padding(start = 16.dp), color = DueAmber)
                        }
                        if (q.note.isNotBlank()) Text(q.note, Modifier.padding(start = 16.dp))
                    }
                    HorizontalDivider()
                }
            }
        }
    }
}
