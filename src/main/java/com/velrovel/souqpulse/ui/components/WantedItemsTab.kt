/*
 * The wanted list: items to reorder, added by scan or search or written by hand, kept in
 * WantedStore together with the supplier it is addressed to. The list becomes a supplier PDF
 * (WantedPdf, previewed page by page) and a plain text list for WhatsApp.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velrovel.souqpulse.domain.model.Product
import com.velrovel.souqpulse.domain.model.Purchase
import com.velrovel.souqpulse.domain.model.Supplier
import com.velrovel.souqpulse.presentation.viewmodel.PosSettings
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel
import com.velrovel.souqpulse.utils.AppLanguage
import com.velrovel.souqpulse.utils.PurchaseStore
import com.velrovel.souqpulse.utils.WantedItem
import com.velrovel.souqpulse.utils.WantedPdf
import com.velrovel.souqpulse.utils.WantedStore
import com.velrovel.souqpulse.utils.WhatsAppSender
import com.velrovel.souqpulse.utils.tr
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Set while composing, so the list's messages read the shop's language.
private var wantedLanguage = AppLanguage.ENGLISH

/**
 * Ids are one more than the largest id in the list, so an empty list starts at 1, and the top id
 * can be handed out again after its line is removed. For example, ids 1, 4 and 2 give 5.
 */
private fun nextWantedId(items: List<WantedItem>): Long = (items.maxOfOrNull { it.id } ?: 0L) + 1

/** Adds [qty] of an item; the same barcode (or, without one, the same name) raises the line already there. */
private fun addWanted(items: SnapshotStateList<WantedItem>, name: String, qty: Int, note: String, barcode: String) {
    // With a barcode, a line is the same item only if its barcode is the same. Without one, it
    // must also have no barcode and the same name ignoring case, so a hand-written "Milk" never
    // merges into a scanned one.
    val i = items.indexOfFirst {
        if (barcode.isNotBlank()) it.barcode == barcode else it.barcode.isBlank() && it.name.equals(name, ignoreCase = true)
    }
    // A repeat adds to the count and keeps the id and row position. The note is replaced only by a
    // non-blank one, so 2 pieces noted "red" plus 1 with no note gives 3 noted "red".
    if (i >= 0) items[i] = items[i].copy(qty = items[i].qty + qty, note = note.ifBlank { items[i].note })
    else items.add(WantedItem(nextWantedId(items), name, qty, note, barcode))
}

/**
 * Looks the scanned or typed text up: an exact barcode, or a name that matches a single product,
 * adds one piece of that product; otherwise [status] says why nothing was added.
 */
internal fun submit(
    scope: CoroutineScope,
    query: MutableState<String>,
    findProduct: suspend (String) -> Product?,
    suggestProducts: (String) -> List<Product>,
    items: SnapshotStateList<WantedItem>,
    status: MutableState<Pair<Boolean, String>>,
    scanFocus: FocusRequester,
) {
    // The text is trimmed so trailing whitespace from a scanner does not spoil the exact lookup.
    // Blank input returns here without any status message.
    val text = query.value.trim()
    if (text.isEmpty()) return
    // The work is launched in the screen's scope because findProduct suspends. The query, list and
    // status are changed only after the lookup ends.
    scope.launch {
        // The order of choice is the exact lookup first, then a sole suggestion, then the
        // suggestion named exactly like the text ignoring case. For "tea", suggestions "Tea" and
        // "Tea Green" pick "Tea", while "Tea Red" and "Tea Green" add nothing.
        val matches = suggestProducts(text)
        val p = findProduct(text)
            ?: matches.singleOrNull()
            ?: matches.firstOrNull { it.name.equals(text, ignoreCase = true) }
        // The language is read after the suspending lookup, so the message follows the language of
        // the latest composition.
        val lang = wantedLanguage
        status.value = when {
            p != null -> {
                addWanted(items, p.name, 1, "", p.barcode)
                // The query is cleared only on success, so an ambiguous or unknown text stays in
                // the field to be corrected.
                query.value = ""
                true to lang.tr("Added", "تمت الإضافة", "যোগ হয়েছে") + ": " + p.name
            }
            // At most five names are listed, so a short query matching many products keeps the
            // message to its two visible lines.
            matches.isNotEmpty() -> false to lang.tr("Several items match", "عدة أصناف مطابقة", "একাধিক মাল মিলেছে") +
                ": " + matches.take(5).joinToString(", ") { it.name }
            else -> false to lang.tr("Not found — write it by hand", "غير موجود — اكتبه يدوياً", "পাওয়া যায়নি — নিজে লিখুন") + ": " + text
        }
        // Focus returns to the scan field in every outcome so the next scan lands there. Any
        // exception from the request is ignored and does not end the coroutine.
        runCatching { scanFocus.requestFocus() }
    }
}

/** Adds the hand-written item; an empty name is refused. A missing or bad count is one piece. */
internal fun addByHand(
    mName: MutableState<String>,
    mQty: MutableState<String>,
    mNote: MutableState<String>,
    items: SnapshotStateList<WantedItem>,
    status: MutableState<Pair<Boolean, String>>,
) {
    val lang = wantedLanguage
    val name = mName.value.trim()
    if (name.isEmpty()) {
        status.value = false to lang.tr("Write the item name first", "اكتب اسم الصنف أولاً", "আগে মালের নাম লিখুন")
        return
    }
    // Empty, non-numeric, zero or negative text becomes 1, so "" and "0" give 1 while "12" gives
    // 12.
    val qty = mQty.value.trim().toIntOrNull()?.takeIf { it > 0 } ?: 1
    // A blank barcode makes this line merge with others only by name, as addWanted decides.
    addWanted(items, name, qty, mNote.value.trim(), "")
    // The fields reset only after a successful add, and the count goes back to "1" rather than
    // empty.
    mName.value = ""; mQty.value = "1"; mNote.value = ""
    status.value = true to lang.tr("Added", "تمت الإضافة", "যোগ হয়েছে") + ": " + name
}

/** Writes the list's PDF for [toLabel] into WantedPdf's folder; null when it could not be written. */
internal fun makePdf(toLabel: String, items: List<WantedItem>, settings: PosSettings): File? {
    // The folder and file name both come from WantedPdf for this label. Only export's Boolean
    // result decides between returning the file and null.
    val target = File(WantedPdf.defaultFolder(), WantedPdf.fileName(toLabel))
    // toList gives export its own copy, so later edits to the state list do not change the list
    // being written.
    return if (WantedPdf.export(items.toList(), settings, toLabel, target)) target else null
}

/** The list as WhatsApp text: the shop, then one numbered line per item with its quantity and note. */
internal fun textList(settings: PosSettings, items: List<WantedItem>): String = buildString {
    // This uses settings.language, not wantedLanguage, so the text follows the settings passed in.
    val lang = settings.language
    // The shop line is skipped when the English store name is blank. The asterisks make WhatsApp
    // show it in bold.
    if (settings.storeNameEn.isNotBlank()) appendLine("*${settings.storeNameEn}*")
    // LocalDate.now() prints as year-month-day in the system's default time zone.
    appendLine(lang.tr("Items needed", "الأصناف المطلوبة", "দরকারি মাল") + " — " + java.time.LocalDate.now())
    items.forEachIndexed { i, it ->
        append("${i + 1}. ${it.name} × ${it.qty}")
        if (it.note.isNotBlank()) append(" (${it.note})")
        appendLine()
    }
    // The total gives the count of lines, then the sum of pieces. Lines of 2 and 3 pieces give "2
    // · 5".
    append(lang.tr("Total", "الإجمالي", "মোট") + ": ${items.size} · ${items.sumOf { it.qty }} " + lang.tr("pcs", "قطعة", "পিস"))
}

/** The wanted-list screen; [onDismiss] closes it. */
@Composable
fun WantedItemsTab(vm: PosViewModel, onDismiss: () -> Unit) {
    val uiState by vm.uiState.collectAsState()
    val settings = uiState.settings
    // This is a plain write during composition, not state. submit and addByHand read it later.
    wantedLanguage = settings.language
    val scope = rememberCoroutineScope()
    // The stored list is loaded once each time the screen enters composition, and remember keeps
    // it across recompositions.
    val stored = remember { WantedStore.load() }
    // It is copied into a snapshot state list so adds, edits and removals recompose the screen and
    // restart the save effect below.
    val items = remember { mutableStateListOf<WantedItem>().apply { addAll(stored.items) } }
    val toName = remember { mutableStateOf(stored.toName) }
    val toPhone = remember { mutableStateOf(stored.toPhone) }
    val toSeller = remember { mutableStateOf(stored.toSeller) }
    val query = remember { mutableStateOf("") }
    val mName = remember { mutableStateOf("") }
    val mQty = remember { mutableStateOf("1") }
    val mNote = remember { mutableStateOf("") }
    // The pair is a success flag and a message. true with empty text shows nothing.
    val status = remember { mutableStateOf(true to "") }
    // busy disables both PDF buttons while one job runs.
    val busy = remember { mutableStateOf(false) }
    val lastPdf = remember { mutableStateOf<File?>(null) }
    // The page is zero-based and shown as page + 1.
    val page = remember { mutableStateOf(0) }
    val scanFocus = remember { FocusRequester() }
    val allProducts = remember { mutableStateOf<List<Product>>(emptyList()) }
    val suppliers = remember { mutableStateOf<List<Supplier>>(emptyList()) }
    val purchases = remember { mutableStateOf<List<Purchase>>(emptyList()) }
    val companyOpen = remember { mutableStateOf(false) }
    // remember keyed on vm keeps one lookup function across recompositions.
    val findProduct = remember(vm) { vm.findProductByBarcodeRef() }
    // Suggestions filter allProducts in memory. The list is empty until the first effect loads it,
    // so early entries rely on findProduct alone.
    val suggestProducts: (String) -> List<Product> = { q -> productSuggestions(allProducts.value, q) }

    // The three loads run one after another off the main thread. Focus moves to the scan field
    // only after all three finish.
    LaunchedEffect(Unit) {
        allProducts.value = withContext(Dispatchers.IO) { vm.allProductsForOffers() }
        suppliers.value = withContext(Dispatchers.IO) { suppliersWithContact() }
        purchases.value = withContext(Dispatchers.IO) { PurchaseStore.getAll() }
        runCatching { scanFocus.requestFocus() }
    }
    // Every change is kept at once, so the list is there the next time the screen opens.
    LaunchedEffect(items.toList(), toName.value, toPhone.value, toSeller.value) {
        withContext(Dispatchers.IO) { saveWantedList(items, toName, toPhone, toSeller) }
    }

    // Blank parts are dropped, so name "A" with no seller gives "A", and both give "A — B".
    val toLabel = listOf(toName.value.trim(), toSeller.value.trim()).filter { it.isNotEmpty() }.joinToString(" — ")
    // One fixed copy per composition is shared by the preview, the row list and the supplier
    // ranking, so all three see the same items.
    val snapshot = items.toList()
    // The preview starts with no image and one page, and rebuilds when the list, label, page or
    // settings change.
    val preview by produceState<Pair<java.awt.image.BufferedImage?, Int>>(null to 1, snapshot, toLabel, page.value, settings) {
        // Any failure falls back to no image and one page, so the counter still reads "1 / 1".
        value = withContext(Dispatchers.IO) { runCatching { previewWantedPdf(snapshot, settings, toLabel, page) }.getOrDefault(null to 1) }
    }
    // The messages are built here during composition and handed to the coroutines below, which run
    // outside it.
    val pdfFailed = tr("Failed to write PDF file", "تعذّر حفظ ملف PDF", "PDF ফাইল সংরক্ষণ করা যায়নি")
    val savedWord = tr("Saved", "تم الحفظ", "সেভ হয়েছে")
    val failedMsg = tr("Could not open WhatsApp. The PDF is at", "تعذّر فتح واتساب. ملف PDF في", "WhatsApp খোলা যায়নি। PDF আছে")
    val attachedMsg = tr("WhatsApp opened with the PDF attached", "فُتح واتساب مع إرفاق PDF", "PDF সংযুক্ত করে WhatsApp খোলা হয়েছে")
    val pasteMsg = tr("WhatsApp opened — press Ctrl+V to paste the PDF", "فُتح واتساب — اضغط Ctrl+V للصق PDF", "WhatsApp খোলা হয়েছে — PDF দিতে Ctrl+V চাপুন")
    val noNumber = tr("No WhatsApp number", "لا يوجد رقم واتساب", "WhatsApp নম্বর নেই")
    val listEmpty = tr("The list is empty", "القائمة فارغة", "তালিকা খালি")

    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(tr("Wanted items", "النواقص", "দরকারি মাল"), fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(12.dp))
            Text("${items.size} · ${items.sumOf { it.qty }} " + tr("pcs", "قطعة", "পিস"), color = DesignTokens.TextSecondary)
            Spacer(Modifier.weight(1f))
            IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, tr("Close", "إغلاق", "বন্ধ")) }
        }
        Row(Modifier.weight(1f).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Column(Modifier.weight(1f).fillMaxHeight()) {
                // The trailing button calls submit with the same state that the key handler
                // receives.
                OutlinedTextField(
                    query.value, { query.value = it },
                    Modifier.fillMaxWidth().focusRequester(scanFocus).onPreviewKeyEvent(
                        WantedItemsLeftKeyHandler(scope, query, findProduct, suggestProducts, items, status, scanFocus)
                    ),
                    singleLine = true,
                    placeholder = WantedItemsTabSlots.scanOrTypeHint,
                    trailingIcon = {
                        IconButton(onClick = { submit(scope, query, findProduct, suggestProducts, items, status, scanFocus) },
                            content = WantedItemsTabSlots.addToListIcon)
                    },
                )
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    OutlinedTextField(mName.value, { mName.value = it },
                        Modifier.weight(1f).onPreviewKeyEvent(WantedItemsNameKeyHandler(mName, mQty, mNote, items, status)),
                        singleLine = true, label = WantedItemsTabSlots.handWriteItemNameLabel)
                    // Only digits are kept, at most five, so the count text holds no signs or
                    // spaces. An empty field still adds one piece.
                    OutlinedTextField(mQty.value, { v -> mQty.value = v.filter { it.isDigit() }.take(5) }, Modifier.width(80.dp),
                        singleLine = true, label = WantedItemsTabSlots.pcsLabel)
                    OutlinedTextField(mNote.value, { mNote.value = it }, Modifier.width(140.dp),
                        singleLine = true, label = WantedItemsTabSlots.noteLabel)
                    IconButton(onClick = { addByHand(mName, mQty, mNote, items, status) },
                        content = WantedItemsTabSlots.addToListIcon)
                }
                Spacer(Modifier.padding(4.dp))
                LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
                    // Rows are drawn from the snapshot, while their edits write back into items at
                    // index i.
                    itemsIndexed(snapshot) { i, it -> WantedRow(it, items, i) }
                }
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                    Text(status.value.second, Modifier.weight(1f), color = if (status.value.first) DueGreen else BadRed, maxLines = 2)
                    // Clearing also drops the last PDF and the status message. The save effect
                    // then stores the empty list.
                    TextButton(onClick = { items.clear(); lastPdf.value = null; status.value = true to "" }, enabled = items.isNotEmpty(),
                        content = WantedItemsTabSlots.clearAllButtonContent)
                }
            }
            Column(Modifier.width(420.dp).fillMaxHeight()) {
                Box {
                    // Typing reopens the suggestions, and a pick closes them.
                    OutlinedTextField(toName.value, { toName.value = it; companyOpen.value = true }, Modifier.fillMaxWidth(),
                        singleLine = true, label = WantedItemsTabSlots.companyLabel)
                }
                if (companyOpen.value && toName.value.isNotBlank()) {
                    // Suppliers that sold us the most of this list come first.
                    val found = suppliers.value.filter { it.matches(toName.value) && !it.company.equals(toName.value, true) }
                        .map { s -> s to suppliedBy(s, purchases.value, snapshot) }
                        .sortedWith(WantedItemsListSizeComparator())
                        .take(6)
                    found.forEach { (s, had) ->
                        Text(
                            listOf(s.company, s.sellerName, s.phone).filter { it.isNotBlank() }.joinToString(" · ") +
                                if (had.isNotEmpty()) "  (${had.size}/${snapshot.size})" else "",
                            Modifier.fillMaxWidth().clickable {
                                // A pick overwrites all three fields, even with blank seller or
                                // phone values.
                                toName.value = s.company; toSeller.value = s.sellerName; toPhone.value = s.phone
                                companyOpen.value = false
                            }.padding(6.dp),
                        )
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    OutlinedTextField(toSeller.value, { toSeller.value = it }, Modifier.weight(1f),
                        singleLine = true, label = WantedItemsTabSlots.sellerLabel)
                    OutlinedTextField(toPhone.value, { toPhone.value = it }, Modifier.weight(1f),
                        singleLine = true, label = WantedItemsTabSlots.whatsAppNumberLabel)
                }
                Box(Modifier.weight(1f).fillMaxWidth().padding(vertical = 6.dp), contentAlignment = Alignment.Center) {
                    // Nothing is drawn while there is no image. remember(img) converts each new
                    // image only once.
                    preview.first?.let { img ->
                        val bmp = remember(img) { img.toComposeImageBitmap() }
                        Image(bmp, null, Modifier.fillMaxSize())
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center, modifier = Modifier.fillMaxWidth()) {
                    // Both arrows clamp the page between 0 and the last preview's page count minus
                    // one.
                    IconButton(onClick = { if (page.value > 0) page.value-- }, enabled = page.value > 0,
                        content = WantedItemsTabSlots.previousChevron)
                    Text("${page.value + 1} / ${preview.second}")
                    IconButton(onClick = { if (page.value < preview.second - 1) page.value++ }, enabled = page.value < preview.second - 1,
                        content = WantedItemsTabSlots.nextChevron)
                }
                Button(
                    onClick = {
                        if (items.isEmpty()) { status.value = false to listEmpty; return@Button }
                        val digits = WhatsAppSender.normalizePhone(toPhone.value, settings.whatsappCountryCode)
                        if (digits == null) { status.value = false to noNumber; return@Button }
                        busy.value = true
                        scope.launch {
                            // busy is not cleared here. It is passed along with status and lastPdf
                            // to the send function.
                            sendWantedItemsPdf(pdfFailed, failedMsg, attachedMsg, pasteMsg, savedWord, digits, toLabel,
                                items, settings, busy, status, lastPdf, ::sendWantedPdf)
                        }
                    },
                    enabled = !busy.value,
                    colors = ButtonDefaults.buttonColors(containerColor = WhatsAppGreen),
                    modifier = Modifier.fillMaxWidth(),
                    content = WantedItemsTabSlots.sendPdfButtonContent,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.fillMaxWidth()) {
                    OutlinedButton(
                        onClick = {
                            if (items.isEmpty()) { status.value = false to listEmpty; return@OutlinedButton }
                            busy.value = true
                            scope.launch {
                                // makePdf is passed as the writer and vm.openFile as the opener,
                                // with the same busy, status and lastPdf handling as sending.
                                savePdfAndOpen(pdfFailed, savedWord, { vm.openFile(it) }, toLabel, items, settings,
                                    busy, status, lastPdf, ::makePdf)
                            }
                        },
                        enabled = !busy.value,
                        modifier = Modifier.weight(1f),
                        content = WantedItemsTabSlots.pdfOnlyButtonContent,
                    )
                    // This opens WantedPdf's folder itself, not the last file written.
                    TextButton(onClick = { vm.openFile(WantedPdf.defaultFolder()) },
                        content = WantedItemsTabSlots.folderButtonContent)
                }
            }
        }
    }
}

/** The items of [list] that [s] has sold us before, matched by barcode or name. */
private fun suppliedBy(s: Supplier, purchases: List<Purchase>, list: List<WantedItem>): List<WantedItem> {
    // Purchases match the supplier by company name ignoring case. The items of all those purchases
    // are pooled.
    val bought = purchases.filter { it.supplierCompany.equals(s.company, true) }.flatMap { it.items }
    // A barcode match needs a non-blank barcode on the wanted line, and a name match ignoring case
    // also counts. Each wanted line counts once, however many purchases held it.
    return list.filter { w -> bought.any { (w.barcode.isNotBlank() && it.barcode == w.barcode) || it.name.equals(w.name, true) } }
}

/** One wanted item: its count steps, note and removal. */
@Composable
private fun WantedRow(w: WantedItem, items: SnapshotStateList<WantedItem>, i: Int) {
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        Column(Modifier.weight(1f)) {
            Text(w.name, fontWeight = FontWeight.SemiBold, maxLines = 1)
            val sub = listOf(w.barcode, w.note).filter { it.isNotBlank() }.joinToString(" · ")
            if (sub.isNotEmpty()) Text(sub, fontSize = 12.sp, color = DesignTokens.TextSecondary, maxLines = 1)
        }
        // The count stops at 1 here, and removing the line is left to the close button.
        IconButton(onClick = { if (w.qty > 1) items[i] = w.copy(qty = w.qty - 1) },
            content = WantedItemsTabSlots.removeIconSmall)
        Text(w.qty.toString(), fontWeight = FontWeight.Bold)
        IconButton(onClick = { items[i] = w.copy(qty = w.qty + 1) },
            content = WantedItemsTabSlots.addIconSmall)
        // removeAt shifts later lines down one index. The next composition redraws the rows from a
        // new snapshot.
        IconButton(onClick = { items.removeAt(i) }, content = WantedItemsTabSlots.removeCloseIcon)
    }
    HorizontalDivider()
}
