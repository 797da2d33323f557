/*
 * The purchases screen: a supplier bill built from scanned, searched, new or hand-typed lines and
 * saved through the view model (stock in, cash payout, PDF), the saved bills of the branch, and
 * the suppliers with what is owed to each; one supplier opens its own screen. The bill being typed
 * is kept as the "purchase" draft so it survives closing the screen.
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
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
import com.velrovel.souqpulse.domain.model.Purchase
import com.velrovel.souqpulse.domain.model.PurchaseLine
import com.velrovel.souqpulse.domain.model.Supplier
import com.velrovel.souqpulse.domain.model.SupplierBook
import com.velrovel.souqpulse.domain.model.SupplierPayment
import com.velrovel.souqpulse.domain.model.SupplierReturn
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel
import com.velrovel.souqpulse.utils.CategoryStore
import com.velrovel.souqpulse.utils.CurrencyUtils
import com.velrovel.souqpulse.utils.Drafts
import com.velrovel.souqpulse.utils.WhatsAppSender
import com.velrovel.souqpulse.utils.tr
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The purchases screen; [onDismiss] closes it. */
@Composable
fun PurchasesTab(vm: PosViewModel, onDismiss: () -> Unit) {
    val uiState by vm.uiState.collectAsState()
    val settings = uiState.settings
    val cur = settings.currencySymbol
    val money: (Double) -> String = { CurrencyUtils.formatAmount(it, cur) }
    val scope = rememberCoroutineScope()
    // onlyBranch is null when no branches exist and otherwise the active branch id. It keys the
    // loading effect below, so switching branch reloads everything, and it is handed to every
    // reload helper.
    val onlyBranch: Long? = if (uiState.branches.isEmpty()) null else uiState.activeBranchId

    // These four lists are filled only by the reload helpers and are read by the bill list, the
    // supplier list and the supplier detail, so one reload refreshes all three views.
    val history = remember { mutableStateOf<List<Purchase>>(emptyList()) }
    val payments = remember { mutableStateOf<List<SupplierPayment>>(emptyList()) }
    val returns = remember { mutableStateOf<List<SupplierReturn>>(emptyList()) }
    val suppliers = remember { mutableStateOf<List<Supplier>>(emptyList()) }
    // 0 shows the bill editor, 1 the supplier list and 2 the saved bills. A non-empty openSupplier
    // outranks this value, because the when block below tests it first.
    val view = remember { mutableStateOf(0) }
    val openSupplier = remember { mutableStateOf("") }
    // A composable slot that SupplierDetail hands up through onHeaderActions. It is drawn in the
    // header row, next to refresh and close.
    val headerActions = remember { mutableStateOf<(@Composable () -> Unit)?>(null) }
    // The search and new-supplier form are kept here rather than inside SupplierList, so what was
    // typed stays when the user switches views and comes back.
    val supplierQuery = remember { mutableStateOf("") }
    val showNewCompany = remember { mutableStateOf(false) }
    val newCompany = remember { mutableStateOf("") }
    val newSeller = remember { mutableStateOf("") }
    val newPhone = remember { mutableStateOf("") }
    val newOld = remember { mutableStateOf("") }

    // The bill being typed, read back from the draft.
    val draft = remember { Drafts.read("purchase") }
    // The optString calls fall back to an empty string for a missing key, and orEmpty covers the
    // case of no draft at all, so every field starts as text.
    val company = remember { mutableStateOf(draft?.optString("company").orEmpty()) }
    val seller = remember { mutableStateOf(draft?.optString("seller").orEmpty()) }
    val phone = remember { mutableStateOf(draft?.optString("phone").orEmpty()) }
    val billNo = remember { mutableStateOf(draft?.optString("billNo").orEmpty()) }
    val note = remember { mutableStateOf(draft?.optString("note").orEmpty()) }
    // optLong gives 0 for a missing time, and takeIf turns 0 or less into null. Null means no date
    // was picked, and bill() then falls back to the edited bill's timestamp or an empty one.
    val purchaseTime = remember { mutableStateOf(draft?.optLong("time")?.takeIf { it > 0L }) }
    // A missing or blank paidFrom in the draft falls back to cash, the same default clearBill
    // restores.
    val paidFrom = remember { mutableStateOf(draft?.optString("paidFrom")?.ifBlank { null } ?: SupplierBook.FROM_CASH) }
    // Not read from the draft, so a restored bill starts with no bill being edited until editBill
    // sets one.
    val editing = remember { mutableStateOf<Purchase?>(null) }
    // Null means paid in full. Any stored paidText, even an empty string, reopens the bill as not
    // paid in full with that typed amount.
    val paidText = remember { mutableStateOf(if (draft?.has("paidText") == true) draft.optString("paidText") else null) }
    // Draft lines are rebuilt one JSON object at a time; mapNotNull drops array entries that are
    // not objects before draftLine converts them.
    val lines = remember {
        mutableStateListOf<PurchaseLine>().apply {
            draft?.optJSONArray("lines")?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) }.forEach { add(draftLine(it)) } }
        }
    }
    val scanText = remember { mutableStateOf("") }
    val suggestions = remember { mutableStateOf<List<Product>>(emptyList()) }
    // A non-empty code here shows NewProductRow for a scanned code that was not found. Adding or
    // cancelling that row empties it again.
    val newBarcode = remember { mutableStateOf("") }
    // Requested again after each line is added, so the next scan lands in the scan field without a
    // click.
    val scanFocus = remember { FocusRequester() }
    val showManual = remember { mutableStateOf(false) }
    val showTime = remember { mutableStateOf(false) }
    // The last saved bill and its PDF, shown under the totals. clearBill leaves it alone, so the
    // saved notice stays while the next bill is typed.
    val lastSaved = remember { mutableStateOf<Pair<Purchase, File>?>(null) }
    val waNote = remember { mutableStateOf("") }
    // Loaded once per branch on the IO dispatcher. productSuggestions searches this copy in
    // memory, so typed search makes no database call.
    val allProducts = remember { mutableStateOf<List<Product>>(emptyList()) }
    // Read once for the life of the screen. Only the first part of each stored pair is kept, and
    // it feeds the category hint in the new-item row and the manual dialog.
    val categories = remember { CategoryStore.loadAll().map { it.first } }
    val snackbar = remember { SnackbarHostState() }
    // This screen covers the dashboard's snackbar, so the view model's notices show here too.
    LaunchedEffect(vm) { vm.messages.collect(SnackbarMessageCollector(snackbar)) }

    // The lookup is remembered per view model, so the scan handler and every line row share one
    // reference.
    val findProduct = remember(vm) { vm.findProductByBarcodeRef() }
    val mintBarcode: suspend () -> String = { newShopBarcode(vm) }
    val suggestProducts: (String) -> List<Product> = { q -> productSuggestions(allProducts.value, q) }
    val savePurchase = SavePurchaseFromDashboard(vm)
    val updatePurchase = remember(vm) { UpdatePurchaseReference(vm) }
    val deletePurchase = remember(vm) { DeletePurchaseReference(vm) }
    val openPurchasePdf = remember(vm) { OpenPurchasePdfReference(vm) }
    val addOldBalance = remember(vm) { AddOldBalanceReference(vm) }
    val setPurchaseLabels = remember(vm) { SetPurchaseLabelsReference(vm) }

    // Runs on first show and again whenever onlyBranch changes. Products load first, then the four
    // lists.
    LaunchedEffect(onlyBranch) {
        allProducts.value = withContext(Dispatchers.IO) { vm.allProductsForOffers() }
        reloadPurchasesTab(onlyBranch, history, payments, returns, suppliers)
    }
    // Keyed on every bill field and on a fresh copy of the lines, so any edit restarts the effect
    // and the newest bill is written. A copy is used because the state list itself stays the same
    // object while its contents change.
    LaunchedEffect(company.value, seller.value, phone.value, billNo.value, note.value, purchaseTime.value,
        paidFrom.value, paidText.value, lines.toList()) {
        // Only lines, company, bill number and note decide emptiness. For example, a bill with
        // just a seller name and a date counts as empty.
        val empty = lines.isEmpty() && company.value.isBlank() && billNo.value.isBlank() && note.value.isBlank()
        withContext(Dispatchers.IO) {
            saveDraft(empty, company, seller, phone, billNo, note, purchaseTime, paidFrom, editing, paidText, lines.toList())
        }
    }

    // Resets everything that makes up the typed bill, including the edit target and the scan
    // state. It does not touch lastSaved or the current view. The draft effect then stores the
    // emptied bill.
    fun clearBill() {
        lines.clear(); company.value = ""; seller.value = ""; phone.value = ""; billNo.value = ""; note.value = ""
        purchaseTime.value = null; paidText.value = null; editing.value = null; paidFrom.value = SupplierBook.FROM_CASH
        scanText.value = ""; newBarcode.value = ""; suggestions.value = emptyList()
    }
    // clearBill runs first so no lines or values from the previous bill survive. The purchase's
    // own lines and fields are then loaded, and the editor view is shown.
    fun editBill(p: Purchase) {
        clearBill()
        lines.addAll(p.items); company.value = p.supplierCompany; seller.value = p.sellerName; phone.value = p.sellerPhone
        billNo.value = p.supplierInvoiceNo; note.value = p.note; paidFrom.value = p.paidFrom
        // A bill paid within 0.0005 of its total reopens as paid in full. For example, paidNow
        // 99.9996 with total 100 gives 99.9996 + 0.0005 = 100.0001, which is at least 100, so the
        // result is null. Otherwise the amount reopens as plain text in the paid-now field.
        paidText.value = if (p.paidNow + 0.0005 >= p.totalCost) null else plain(p.paidNow)
        purchaseTime.value = CurrencyUtils.parseTimestamp(p.timestamp)
        editing.value = p; view.value = 0
    }
    // Recomputed on every recomposition from the current lines and rounded to three decimals.
    // bill() clamps the paid amount against this value.
    val total = CurrencyUtils.round3(lines.sumOf { it.lineTotal })
    // Copying the edited purchase keeps its id, number and other fields not listed here. A new
    // bill starts from an empty Purchase. A blank company becomes "General supplier", and the
    // branch of an edited bill is kept over the active one.
    fun bill(): Purchase {
        // With no paidText the whole total is paid. Otherwise the typed amount is clamped to
        // 0..total: with a total of 50, "80" saves 50, "20" saves 20, and text that does not parse
        // saves 0.
        val paidNow = paidText.value?.let { CurrencyUtils.parseAmount(it)?.coerceIn(0.0, total) ?: 0.0 } ?: total
        return (editing.value ?: Purchase(supplierCompany = "")).copy(
            supplierCompany = company.value.trim().ifBlank { "General supplier" },
            sellerName = seller.value.trim(), sellerPhone = phone.value.trim(),
            supplierInvoiceNo = billNo.value.trim(), note = note.value.trim(), items = lines.toList(),
            paidNow = CurrencyUtils.round3(paidNow), paidFrom = paidFrom.value,
            timestamp = purchaseTime.value?.let { CurrencyUtils.formatTimestamp(it) } ?: editing.value?.timestamp.orEmpty(),
            branchId = editing.value?.branchId ?: uiState.activeBranchId,
        )
    }
    val noItems = tr("Add at least one item", "أضف صنفاً واحداً على الأقل", "অন্তত একটি আইটেম যোগ করুন")
    // Lines from the manual dialog are added before the empty check, so they count toward it and
    // stay on the bill either way.
    fun save(items: List<PurchaseLine>? = null) {
        if (items != null) lines.addAll(items)
        if (lines.isEmpty()) { vm.notify(noItems); return }
        scope.launch {
            // Missing codes are filled before bill() copies the lines, so the saved purchase and
            // its PDF carry the new codes.
            fillMissingBarcodes(lines, mintBarcode)
            val p = bill()
            // On a reported save this opens the PDF, clears the editor for the next bill, and
            // reloads the lists in a separate coroutine.
            val onSaved: (Purchase, File) -> Unit = { saved, pdf ->
                lastSaved.value = saved to pdf; waNote.value = ""
                vm.openFile(pdf)
                clearBill()
                scope.launch { reloadAfterSave(onlyBranch, history, payments, returns, suppliers) }
            }
            val old = editing.value
            // The edit target is read after barcodes are filled. A bill opened through editBill is
            // updated in place, and anything else is saved as new.
            if (old != null) updatePurchase(old, p, onSaved) else savePurchase(p, onSaved)
        }
    }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(tr("Purchases", "المشتريات", "কেনাকাটা"), fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.width(8.dp))
                // The bill chip is highlighted only when no supplier is open. The suppliers chip
                // also lights while a supplier's detail is shown. Every chip click closes an open
                // supplier.
                FilterChip(selected = view.value == 0 && openSupplier.value.isEmpty(), onClick = { view.value = 0; openSupplier.value = "" },
                    label = { Text(if (editing.value != null) tr("Edit bill", "تعديل الفاتورة", "বিল সম্পাদনা") + " " + editing.value!!.number
                        else tr("New bill", "فاتورة جديدة", "নতুন বিল")) })
                FilterChip(selected = view.value == 1 || openSupplier.value.isNotEmpty(), onClick = { view.value = 1; openSupplier.value = "" },
                    label = { Text(tr("Suppliers", "الموردون", "সরবরাহকারী") + " (${suppliers.value.size})") })
                FilterChip(selected = view.value == 2 && openSupplier.value.isEmpty(), onClick = { view.value = 2; openSupplier.value = "" },
                    label = { Text(tr("Bills", "الفواتير", "বিল") + " (${history.value.size})") })
                Spacer(Modifier.weight(1f))
                headerActions.value?.invoke()
                // A manual reload of all four lists for the current branch.
                IconButton(onClick = { scope.launch { reloadOnRefreshClick(onlyBranch, history, payments, returns, suppliers) } }) {
                    Icon(Icons.Default.Refresh, contentDescription = null)
                }
                IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, contentDescription = null) }
            }
            Spacer(Modifier.padding(4.dp))
            when {
                // The supplier record is found by comparing SupplierBook.key values rather than
                // raw text. It is null when the company exists only in bills.
                openSupplier.value.isNotEmpty() -> SupplierDetail(
                    vm = vm, company = openSupplier.value, supplier = suppliers.value.firstOrNull { SupplierBook.key(it.company) == SupplierBook.key(openSupplier.value) },
                    history = history.value, payments = payments.value, returns = returns.value, money = money,
                    onHeaderActions = { a ->
                        @Suppress("UNCHECKED_CAST")
                        val actions = a as (@Composable () -> Unit)?
                        headerActions.value = actions
                        null
                    },
                    onOpenBill = { openPurchasePdf(it) },
                    onRenamed = { to -> openSupplier.value = to },
                    onClosed = { openSupplier.value = "" },
                    reload = { scope.launch { reloadAfterSupplierChange(onlyBranch, history, payments, returns, suppliers) } },
                )
                // The list gets the hoisted form states. onAdd hands them to addSupplierAndReset
                // along with openSupplier, the reload lists and an adapter that passes the old
                // balance to addOldBalance.
                view.value == 1 -> SupplierList(
                    suppliers.value, history.value, payments.value, returns.value, money,
                    supplierQuery, showNewCompany, newCompany, newSeller, newPhone, newOld,
                    onOpen = { openSupplier.value = it },
                    onAdd = { s, old ->
                        scope.launch {
                            addSupplierAndReset(old, { sup, a, done -> addOldBalance(sup, a, done) }, s, scope, onlyBranch, history, payments, returns, suppliers,
                                newCompany, newSeller, newPhone, newOld, showNewCompany, supplierQuery, openSupplier)
                        }
                    },
                )
                // Each bill's remaining debt is worked out from payments and returns. After a
                // delete, the lists reload only when the view model reports success.
                view.value == 2 -> BillList(history.value, billsLeft(history.value, payments.value, returns.value), money,
                    onPdf = { openPurchasePdf(it) },
                    onEdit = { editBill(it) },
                    onDelete = { p -> deletePurchase(p) { ok -> if (ok) scope.launch { reloadAfterPurchaseDelete(onlyBranch, history, payments, returns, suppliers) } } })
                else -> Column(Modifier.weight(1f)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                        OutlinedTextField(company.value, { v ->
                            company.value = v
                            // Typing a company that matches a known supplier by key fills seller
                            // and phone only where they are still blank, so values already typed
                            // are kept.
                            suppliers.value.firstOrNull { SupplierBook.key(it.company) == SupplierBook.key(v) }?.let {
                                if (seller.value.isBlank()) seller.value = it.sellerName
                                if (phone.value.isBlank()) phone.value = it.phone
                            }
                        }, Modifier.weight(1.4f), singleLine = true, label = { Text(tr("Company", "الشركة", "কোম্পানি")) })
                        OutlinedTextField(seller.value, { seller.value = it }, Modifier.weight(1f), singleLine = true,
                            label = { Text(tr("Seller", "المندوب", "বিক্রেতা")) })
                        OutlinedTextField(phone.value, { phone.value = it }, Modifier.weight(1f), singleLine = true,
                            label = { Text(tr("Phone", "الهاتف", "ফোন")) })
                        OutlinedTextField(billNo.value, { billNo.value = it }, Modifier.weight(0.8f), singleLine = true,
                            label = { Text(tr("Their bill no.", "رقم فاتورتهم", "তাদের বিল নং")) })
                    }
                    // Suggestions appear only while the typed company matches no supplier exactly.
                    // At most six matches are shown, and picking one overwrites company, seller
                    // and phone.
                    if (company.value.isNotBlank() && suppliers.value.none { SupplierBook.key(it.company) == SupplierBook.key(company.value) }) {
                        val hits = suppliers.value.filter { it.matches(company.value) }.take(6)
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            hits.forEach { s ->
                                TextButton(onClick = { company.value = s.company; seller.value = s.sellerName; phone.value = s.phone }) { Text(s.company) }
                            }
                        }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                        OutlinedTextField(note.value, { note.value = it }, Modifier.weight(1f), singleLine = true,
                            label = { Text(tr("Note", "ملاحظة", "নোট")) })
                        // The clear action is passed only when a date is set; passing null leaves
                        // the chip without it.
                        SaleDateChip(purchaseTime.value, settings.language, onClick = { showTime.value = true },
                            onClear = if (purchaseTime.value != null) ({ purchaseTime.value = null }) else null)
                        // Shows and writes the shared autoLabelPurchase setting. Its value is also
                        // stamped as printLabel on each line added from scan, suggestion or
                        // new-item row.
                        Checkbox(checked = settings.autoLabelPurchase, onCheckedChange = { setPurchaseLabels(it) })
                        Text(tr("Print labels", "طباعة الملصقات", "লেবেল প্রিন্ট"))
                    }
                    Spacer(Modifier.padding(4.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        // ScanKeyHandler gets the scan text, lookup, suggestions, lines and
                        // new-code state, so Enter in this field can add a found product, list
                        // matches or open the new-item row.
                        OutlinedTextField(
                            scanText.value, { scanText.value = it },
                            Modifier.weight(1f).focusRequester(scanFocus).onPreviewKeyEvent(
                                ScanKeyHandler(scope, scanText, findProduct, suggestProducts, lines, settings.autoLabelPurchase, suggestions, newBarcode, scanFocus)
                            ),
                            singleLine = true,
                            placeholder = { Text(tr("Scan a barcode or type a name, then Enter", "امسح الباركود أو اكتب الاسم ثم Enter", "বারকোড স্ক্যান বা নাম লিখে Enter")) },
                        )
                        OutlinedButton(onClick = { showManual.value = true }) { Text(tr("Enter by hand", "إدخال يدوي", "হাতে এন্ট্রি")) }
                    }
                    suggestions.value.forEach { p ->
                        Text("${p.name}  ·  ${p.barcode}  ·  ${money(p.costPrice)}",
                            Modifier.fillMaxWidth().clickable {
                                // The search is cleared after the pick. requestFocus is wrapped
                                // because it throws when the requester is not attached to a field.
                                addPurchaseProduct(lines, p, settings.autoLabelPurchase); suggestions.value = emptyList(); scanText.value = ""
                                runCatching { scanFocus.requestFocus() }
                            }.padding(8.dp))
                    }
                    if (newBarcode.value.isNotEmpty()) {
                        // The label flag is set from the current setting here, whatever the row
                        // built. Clearing the code hides the row.
                        NewProductRow(newBarcode.value, money, onAdd = { l ->
                            lines.add(l.copy(printLabel = settings.autoLabelPurchase)); newBarcode.value = ""
                            runCatching { scanFocus.requestFocus() }
                        }, onCancel = { newBarcode.value = "" }, categories = categories)
                    }
                    Box(Modifier.weight(1f).fillMaxWidth()) {
                        if (lines.isEmpty()) {
                            Text(tr("No items on this bill yet", "لا أصناف في هذه الفاتورة بعد", "এই বিলে এখনো কোনো পণ্য নেই"),
                                Modifier.align(Alignment.Center), color = MaterialTheme.colorScheme.outline)
                        } else {
                            // Rows are placed by position with no key, and each row edits its own
                            // index in the state list.
                            LazyColumn(Modifier.fillMaxSize()) {
                                itemsIndexed(lines.toList()) { i, l -> PurchaseLineRow(i, l, lines, money, findProduct, mintBarcode, history.value) }
                            }
                        }
                    }
                    HorizontalDivider()
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp),
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
                        Text(tr("Total", "الإجمالي", "মোট") + ": " + money(total), fontWeight = FontWeight.Bold, fontSize = 18.sp)
                        Spacer(Modifier.weight(1f))
                        // Paid in full is the null state. "Not paid" switches to an empty amount
                        // only when the bill was in full, so an amount already typed survives a
                        // second click.
                        FilterChip(selected = paidText.value == null, onClick = { paidText.value = null },
                            label = ManualPurchaseSlots.paidInFullShared)
                        FilterChip(selected = paidText.value != null, onClick = { if (paidText.value == null) paidText.value = "" },
                            label = ManualPurchaseSlots.notPaidShared)
                        if (paidText.value != null) {
                            // Edits with any character other than digits, a dot or a comma are
                            // dropped, and the field keeps its last text.
                            OutlinedTextField(paidText.value.orEmpty(), { v -> if (v.all { it.isDigit() || it == '.' || it == ',' }) paidText.value = v },
                                Modifier.width(130.dp), singleLine = true, label = { Text(tr("Paid now", "المدفوع الآن", "এখন দিলাম")) })
                        }
                        PaidFromChips(paidFrom.value) { paidFrom.value = it }
                        OutlinedButton(onClick = { clearBill() }) { Text(tr("Clear", "مسح", "মুছুন")) }
                        Button(onClick = { save() }) {
                            Text(tr("Save, update stock & PDF", "حفظ وتحديث المخزون و PDF", "সেভ, স্টক আপডেট ও PDF"), fontWeight = FontWeight.Bold)
                        }
                    }
                    // Shown until the next save replaces it; the PDF button reopens the same file.
                    lastSaved.value?.let { (p, pdf) ->
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text(tr("Saved", "تم الحفظ", "সেভ হয়েছে") + ": ${p.number} · ${p.supplierCompany} · ${money(p.totalCost)}", color = DueGreen)
                            TextButton(onClick = { vm.openFile(pdf) }) { Text("PDF") }
                            // A null result, such as a seller phone that cannot be normalized,
                            // hides the WhatsApp button.
                            val digits = WhatsAppSender.normalizePhone(p.sellerPhone, settings.whatsappCountryCode)
                            if (digits != null) {
                                Button(onClick = {
                                    scope.launch {
                                        // The four messages are translated up front. Which one
                                        // ends up in waNote is decided by sendPdfAndUpdateNote.
                                        sendPdfAndUpdateNote(digits, pdf, p, waNote,
                                            vm.t("Could not open WhatsApp", "تعذّر فتح واتساب", "WhatsApp খোলা যায়নি"),
                                            vm.t("Sent on WhatsApp", "أُرسل عبر واتساب", "WhatsApp-এ পাঠানো হয়েছে"),
                                            vm.t("WhatsApp opened, the PDF is copied: paste it", "فُتح واتساب ونُسخ الملف: الصقه", "WhatsApp খুলেছে, PDF কপি হয়েছে: পেস্ট করুন"),
                                            vm.t("WhatsApp opened: attach the PDF", "فُتح واتساب: أرفق الملف", "WhatsApp খুলেছে: PDF যুক্ত করুন"))
                                    }
                                }, colors = ButtonDefaults.buttonColors(containerColor = WhatsAppGreen)) { Text("WhatsApp") }
                            }
                            if (waNote.value.isNotEmpty()) Text(waNote.value)
                        }
                    }
                }
            }
        }
        // Placed in the outer Box after the column, so notices float over the bottom of the
        // screen.
        SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter))
    }

    if (showManual.value) {
        // takenBarcodes lists the codes already on the bill. The paid-in-full switch reads and
        // writes the same paidText state as the chips, where null means full.
        ManualPurchaseItemsDialog(
            currency = cur, company = company.value, findProduct = findProduct, newBarcode = mintBarcode,
            takenBarcodes = lines.map { it.barcode }.toSet(),
            paidInFull = paidText.value == null, onPaidInFull = { full -> paidText.value = if (full) null else "" },
            onAddToList = { lines.addAll(it) },
            // The typed lines join the bill first, so a failed save still leaves them there.
            onSave = { items, done -> save(items); done(true) },
            onDismiss = { showManual.value = false },
            categories = categories,
        )
    }
    // purchase = true tells the shared date dialog it is picking a purchase date rather than a
    // sale date.
    if (showTime.value) {
        SaleDateDialog(purchaseTime.value, onConfirm = { purchaseTime.value = it; showTime.value = false },
            onDismiss = { showTime.value = false }, purchase = true)
    }
}

/** Where supplier money is paid from. */
@Composable
internal fun PaidFromChips(selected: String, onSelect: (String) -> Unit) {
    // Each chip pairs a SupplierBook payment source with its label. A chip is selected when its
    // source equals the selected string.
    listOf(
        SupplierBook.FROM_CASH to tr("Cash", "نقداً", "নগদ"),
        SupplierBook.FROM_CARD to tr("Card", "بطاقة", "কার্ড"),
        SupplierBook.FROM_WALLET to tr("Wallet", "محفظة", "ওয়ালেট"),
        SupplierBook.FROM_OTHER to tr("Bank / other", "بنك / أخرى", "ব্যাংক / অন্য"),
    ).forEach { (way, label) -> FilterChip(selected = selected == way, onClick = { onSelect(way) }, label = { Text(label) }) }
}

/** The row for a scanned code that is not in stock: the new product's details, Enter adds it. */
@Composable
private fun NewProductRow(
    barcode: String, money: (Double) -> String, onAdd: (PurchaseLine) -> Unit, onCancel: () -> Unit, categories: List<String>,
) {
    // Every field is keyed on the barcode, so scanning a different unknown code starts the row
    // empty.
    val name = remember(barcode) { mutableStateOf("") }
    val nameAr = remember(barcode) { mutableStateOf("") }
    val serials = remember(barcode) { mutableStateOf<List<String>>(emptyList()) }
    val serialText = remember(barcode) { mutableStateOf("") }
    val cost = remember(barcode) { mutableStateOf("") }
    val sell = remember(barcode) { mutableStateOf("") }
    val category = remember(barcode) { mutableStateOf("") }
    // The key handler shares these state objects with the Add button, so Enter in any field adds
    // the same values the button would.
    val keys = NewProductRowKeyHandler(onAdd, barcode, name, nameAr, serials, cost, sell, category)
    // Allows only digits, dots and commas in the price fields. An empty string passes, so a field
    // can be cleared.
    val amount: (String) -> Boolean = { v -> v.all { it.isDigit() || it == '.' || it == ',' } }
    Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Column(Modifier.padding(8.dp)) {
            Text(tr("New item", "صنف جديد", "নতুন পণ্য") + ": " + barcode, fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(name.value, { name.value = it }, Modifier.weight(2f).onPreviewKeyEvent(keys), singleLine = true,
                    label = { Text(tr("Item name *", "اسم الصنف *", "মালের নাম *")) })
                OutlinedTextField(nameAr.value, { nameAr.value = it }, Modifier.weight(1.4f).onPreviewKeyEvent(keys), singleLine = true,
                    label = { Text(tr("Arabic name", "الاسم بالعربية", "আরবি নাম")) })
                OutlinedTextField(cost.value, { if (amount(it)) cost.value = it }, Modifier.weight(1f).onPreviewKeyEvent(keys), singleLine = true,
                    label = { Text(tr("Cost / unit", "التكلفة", "ক্রয় মূল্য")) })
                OutlinedTextField(sell.value, { if (amount(it)) sell.value = it }, Modifier.weight(1f).onPreviewKeyEvent(keys), singleLine = true,
                    label = { Text(tr("Sell price", "سعر البيع", "বিক্রয় মূল্য")) })
                OutlinedTextField(category.value, { category.value = it }, Modifier.weight(1.2f).onPreviewKeyEvent(keys), singleLine = true,
                    label = { Text(tr("Category", "الفئة", "ক্যাটাগরি")) },
                    placeholder = categories.firstOrNull()?.let { c -> { Text(c) } })
                if (PurchaseSerials.on) {
                    // The text is split on commas, newlines and semicolons, then trimmed, and
                    // empty pieces are dropped. For example, "A1, B2;;C3" becomes A1, B2 and C3.
                    OutlinedTextField(serialText.value, { v -> serialText.value = v; serials.value = v.split(',', '\n', ';').map { it.trim() }.filter { it.isNotEmpty() } },
                        Modifier.weight(1.4f).onPreviewKeyEvent(keys), singleLine = true,
                        label = { Text(tr("Serials / IMEI", "الأرقام التسلسلية", "সিরিয়াল / IMEI")) })
                }
                // Disabled until the item has a name.
                Button(onClick = { newProductRowAdd(onAdd, barcode, name, nameAr, serials, cost, sell, category) }, enabled = name.value.isNotBlank()) {
                    Text(tr("Add", "إضافة", "যোগ"))
                }
                IconButton(onClick = onCancel) { Icon(Icons.Default.Close, contentDescription = null) }
            }
        }
    }
}

/** One bill line: code (Enter looks it up), name, quantity, cost and selling price, remove. */
@Composable
private fun PurchaseLineRow(
    i: Int, l: PurchaseLine, lines: SnapshotStateList<PurchaseLine>, money: (Double) -> String,
    findProduct: suspend (String) -> Product?, newBarcode: suspend () -> String, history: List<Purchase>,
) {
    val scope = rememberCoroutineScope()
    // The code field resets whenever the line's barcode changes, such as after a lookup or a new
    // code, so it shows the stored code.
    val codeText = remember(l.barcode) { mutableStateOf(l.barcode) }
    // Keyed on index and value, so the field shows the new number when the line changes elsewhere,
    // or when a removal shifts this row to another index.
    val qty = remember(i, l.quantity) { mutableStateOf(l.quantity.toString()) }
    val cost = remember(i, l.unitCost) { mutableStateOf(plain(l.unitCost)) }
    val sell = remember(i, l.sellPrice) { mutableStateOf(plain(l.sellPrice)) }
    // Recomputed only when the code or the saved bills change, not on every keystroke in this row.
    val lastCost = remember(l.barcode, history) { lastPriceHit(l.barcode, history) }
    // The index check guards writes from a row that has not yet recomposed after a line above it
    // was removed.
    fun set(line: PurchaseLine) { if (i < lines.size) lines[i] = line }
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("${i + 1}", Modifier.width(24.dp))
        // Input is trimmed as it is typed. Enter passes the code to applyFoundProduct, which works
        // on this line's index in the list.
        OutlinedTextField(codeText.value, { codeText.value = it.trim() },
            Modifier.weight(1.4f).onPreviewKeyEvent(PurchaseLineRowKeyHandler({ code -> scope.launch { applyFoundProduct(findProduct, code, lines, i, l) } }, codeText)),
            singleLine = true, label = { Text(tr("Barcode", "الباركود", "বারকোড")) })
        // Replaces this line's code with a newly minted one.
        IconButton(onClick = { scope.launch { replaceLineBarcode(lines, i, l, newBarcode) } }) { Icon(Icons.Default.Refresh, contentDescription = null) }
        Column(Modifier.weight(2f)) {
            Text(l.name, fontWeight = FontWeight.SemiBold, maxLines = 1)
            if (lastCost != null) {
                Text(tr("Last cost", "آخر تكلفة", "শেষ ক্রয় মূল্য") + ": ${money(lastCost.cost)} · ${lastCost.supplier} · ${lastCost.date.take(10)}",
                    style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.outline)
            }
        }
        // Only digits are accepted, and only a positive number reaches the line. Typing "0" or
        // clearing the field changes the text, but the line keeps its last quantity.
        OutlinedTextField(qty.value, { v -> if (v.all(Char::isDigit)) { qty.value = v; v.toIntOrNull()?.takeIf { it > 0 }?.let { set(l.copy(quantity = it)) } } },
            Modifier.weight(0.6f), singleLine = true, label = { Text(tr("Qty", "الكمية", "পরিমাণ")) })
        // The text always follows what is typed. A value that parses is written, with negatives
        // raised to 0. Text that does not parse leaves the line's cost unchanged. The sell field
        // below works the same way.
        OutlinedTextField(cost.value, { v -> cost.value = v; CurrencyUtils.parseAmount(v)?.let { set(l.copy(unitCost = it.coerceAtLeast(0.0))) } },
            Modifier.weight(0.9f), singleLine = true, label = { Text(tr("Cost / unit", "التكلفة", "ক্রয় মূল্য")) })
        OutlinedTextField(sell.value, { v -> sell.value = v; CurrencyUtils.parseAmount(v)?.let { set(l.copy(sellPrice = it.coerceAtLeast(0.0))) } },
            Modifier.weight(0.9f), singleLine = true, label = { Text(tr("Sell price", "سعر البيع", "বিক্রয় মূল্য")) })
        Text(money(l.lineTotal), Modifier.width(100.dp), fontWeight = FontWeight.Bold)
        // Removes by position, guarded by the same bounds check as set.
        IconButton(onClick = { if (i < lines.size) lines.removeAt(i) }) { Icon(Icons.Default.Close, contentDescription = null, tint = BadRed) }
    }
}

/** The newest earlier cost of [barcode] in the saved bills. */
private fun lastPriceHit(barcode: String, history: List<Purchase>): PriceHit? {
    // Blank codes never match, so lines without a code show no last cost.
    if (barcode.isBlank()) return null
    // Bills are sorted by their timestamp text, newest first. The first bill holding the code
    // gives its unit cost, its supplier and its timestamp.
    return history.sortedByDescending { it.timestamp }.firstNotNullOfOrNull { p ->
        p.items.firstOrNull { it.barcode == barcode }?.let { PriceHit(p.timestamp, p.supplierCompany, it.unitCost) }
    }
}

/** What each bill still owes after its payments and returns, by purchase id. */
private fun billsLeft(history: List<Purchase>, payments: List<SupplierPayment>, returns: List<SupplierReturn>): Map<Long, Double> =
    history.map { it.supplierCompany }.distinctBy { SupplierBook.key(it) }
        .flatMap { c -> SupplierBook.bills(c, history, payments, returns) }
        .associate { it.purchase.id to it.left }

/** The saved bills, newest first, with PDF, edit and delete. */
@Composable
private fun BillList(
    bills: List<Purchase>, left: Map<Long, Double>, money: (Double) -> String,
    onPdf: (Purchase) -> Unit, onEdit: (Purchase) -> Unit, onDelete: (Purchase) -> Unit,
) {
    // The search and the bill awaiting delete confirmation live only in this view, so both reset
    // when the view is left.
    val query = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf<Purchase?>(null) }
    Column {
        OutlinedTextField(query.value, { query.value = it }, Modifier.fillMaxWidth(), singleLine = true,
            placeholder = { Text(tr("Search bills", "بحث في الفواتير", "বিল খুঁজুন")) })
        LazyColumn(Modifier.fillMaxSize()) {
            // Rows are keyed by purchase id, so a search or reload does not mix up one row's state
            // with another's.
            items(bills.filter { it.matches(query.value) }, key = { it.id }) { p ->
                Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Column(Modifier.weight(1f)) {
                        Text("${p.number} · ${p.supplierCompany}", fontWeight = FontWeight.SemiBold)
                        Text("${p.timestamp} · ${p.totalQuantity} " + tr("pcs", "قطعة", "পিস") +
                            (if (p.supplierInvoiceNo.isNotBlank()) " · ${p.supplierInvoiceNo}" else ""),
                            style = MaterialTheme.typography.bodySmall)
                    }
                    Text(money(p.totalCost), fontWeight = FontWeight.Bold)
                    // A bill missing from the computed map falls back to its own unpaid value.
                    // Amounts of 0.0005 or less are treated as paid.
                    val owed = left[p.id] ?: p.unpaid
                    if (owed > 0.0005) Text(tr("unpaid", "غير مدفوع", "বাকি") + " " + money(owed), color = BadRed)
                    TextButton(onClick = { onPdf(p) }) { Text("PDF") }
                    TextButton(onClick = { onEdit(p) }) { Text(tr("Edit", "تعديل", "সম্পাদনা")) }
                    TextButton(onClick = { confirm.value = p }) { Text(tr("Delete", "حذف", "মুছুন"), color = BadRed) }
                }
                HorizontalDivider()
            }
        }
    }
    // Deleting needs this confirmation. onDelete runs before the dialog is cleared.
    confirm.value?.let { p ->
        AlertDialog(
            onDismissRequest = { confirm.value = null },
            title = { Text(tr("Delete ", "حذف ", "মুছুন ") + p.number + "?") },
            text = { Text(tr("Its items are taken back out of stock.", "ستُخصم أصنافها من المخزون.", "এর পণ্যগুলো স্টক থেকে বাদ যাবে।")) },
            confirmButton = { Button(onClick = { onDelete(p); confirm.value = null }) { Text(tr("Delete", "حذف", "মুছুন")) } },
            dismissButton = { TextButton(onClick = { confirm.value = null }) { Text(tr("Cancel", "إلغاء", "বাতিল")) } },
        )
    }
}

/** Every supplier with what is owed, a search and the new-supplier form. */
@Composable
private fun SupplierList(
    suppliers: List<Supplier>, history: List<Purchase>, payments: List<SupplierPayment>, returns: List<SupplierReturn>,
    money: (Double) -> String, query: MutableState<String>, showNew: MutableState<Boolean>,
    newCompany: MutableState<String>, newSeller: MutableState<String>, newPhone: MutableState<String>, newOld: MutableState<String>,
    onOpen: (String) -> Unit, onAdd: (Supplier, Double?) -> Unit,
) {
    // Balances are rebuilt only when bills, payments or returns change. They are keyed by
    // SupplierBook.key so lookups ignore whatever that key normalizes away.
    val accounts = remember(history, payments, returns) { SupplierBook.accounts(history, payments, returns).associateBy { SupplierBook.key(it.company) } }
    // Saved suppliers come first, so their spelling wins when a bill company has the same key.
    // Rows are then sorted by balance, highest first, and companies with no account count as 0.
    val rows = remember(suppliers, accounts) {
        (suppliers.map { it.company } + accounts.values.map { it.company }).distinctBy { SupplierBook.key(it) }
            .sortedByDescending { accounts[SupplierBook.key(it)]?.balance ?: 0.0 }
    }
    Column {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(query.value, { query.value = it }, Modifier.weight(1f), singleLine = true,
                placeholder = { Text(tr("Search suppliers", "بحث عن مورد", "সরবরাহকারী খুঁজুন")) })
            Button(onClick = { showNew.value = !showNew.value }) { Text(tr("Add supplier", "إضافة مورد", "সরবরাহকারী যোগ")) }
        }
        if (showNew.value) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(newCompany.value, { newCompany.value = it }, Modifier.weight(1.4f), singleLine = true,
                    label = { Text(tr("Company *", "الشركة *", "কোম্পানি *")) })
                OutlinedTextField(newSeller.value, { newSeller.value = it }, Modifier.weight(1f), singleLine = true,
                    label = { Text(tr("Seller", "المندوب", "বিক্রেতা")) })
                OutlinedTextField(newPhone.value, { newPhone.value = it }, Modifier.weight(1f), singleLine = true,
                    label = { Text(tr("Phone", "الهاتف", "ফোন")) })
                OutlinedTextField(newOld.value, { v -> if (v.all { it.isDigit() || it == '.' || it == ',' }) newOld.value = v }, Modifier.weight(0.8f), singleLine = true,
                    label = { Text(tr("Old balance", "رصيد قديم", "আগের বাকি")) })
                // An old balance that does not parse, or is 0.0005 or less, is sent as null.
                Button(enabled = newCompany.value.isNotBlank(), onClick = {
                    val old = CurrencyUtils.parseAmount(newOld.value)?.takeIf { it > 0.0005 }
                    onAdd(Supplier(newCompany.value.trim(), newSeller.value.trim(), newPhone.value.trim()), old)
                }) { Text(tr("Save", "حفظ", "সেভ")) }
            }
        }
        LazyColumn(Modifier.fillMaxSize()) {
            // A blank query shows every row. A company known only from bills is matched through a
            // Supplier built from its name alone, with no seller or phone.
            val shown = rows.filter { c ->
                query.value.isBlank() || (suppliers.firstOrNull { SupplierBook.key(it.company) == SupplierBook.key(c) } ?: Supplier(c, "", "")).matches(query.value)
            }
            items(shown, key = { SupplierBook.key(it) }) { c ->
                val a = accounts[SupplierBook.key(c)]
                val s = suppliers.firstOrNull { SupplierBook.key(it.company) == SupplierBook.key(c) }
                Row(Modifier.fillMaxWidth().clickable { onOpen(c) }.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Column(Modifier.weight(1f)) {
                        Text(c, fontWeight = FontWeight.SemiBold)
                        Text(listOfNotNull(s?.sellerName?.ifBlank { null }, s?.phone?.ifBlank { null },
                            a?.let { "${it.purchaseCount} " + tr("bills", "فواتير", "বিল") }).joinToString(" · "),
                            style = MaterialTheme.typography.bodySmall)
                    }
                    when {
                        // Debt is shown first, then credit, and anything within 0.0005 either way
                        // reads as settled.
                        a != null && a.balance > 0.0005 -> Text(tr("Owed", "مستحق", "পাওনা") + " " + money(a.balance), color = BadRed, fontWeight = FontWeight.Bold)
                        a != null && a.credit > 0.0005 -> Text(tr("Credit", "رصيد لنا", "জমা") + " " + money(a.credit), color = DueGreen)
                        else -> Text(tr("Settled", "مسدد", "পরিশোধিত"), color = DueGreen)
                    }
                }
                HorizontalDivider()
            }
        }
    }
}

/** The first twelve products whose name, Arabic name or barcode hold every word of [q]. */
internal fun productSuggestions(products: List<Product>, q: String): List<Product> {
    // The query is lowercased and split on runs of whitespace. A blank query leaves no words, so
    // every product passes and the first twelve are returned.
    val words = q.lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
    // Every word must appear somewhere in the joined name, Arabic name and barcode. For example,
    // "cola 330" matches a product named "Coca Cola 330ml".
    return products.filter { p -> words.all { "${p.name} ${p.nameAr} ${p.barcode}".lowercase().contains(it) } }.take(12)
}
