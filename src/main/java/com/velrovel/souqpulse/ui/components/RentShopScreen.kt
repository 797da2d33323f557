/*
 * The rent shop: a side menu of the rent pages and the page shown beside it. The data is read
 * from RentStore into one RentCtx on every reload; the pages change it through RentStore and
 * RentOps and then ask for a reload. Escape closes the screen when it was opened from the
 * dashboard (RentExitKeyHandler); a rent-only shop logs out from the menu instead.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velrovel.souqpulse.domain.model.RentCalc
import com.velrovel.souqpulse.domain.model.RentCost
import com.velrovel.souqpulse.domain.model.RentCustomer
import com.velrovel.souqpulse.domain.model.RentItem
import com.velrovel.souqpulse.domain.model.RentSale
import com.velrovel.souqpulse.domain.model.Rental
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel
import com.velrovel.souqpulse.utils.RentOps
import com.velrovel.souqpulse.utils.RentStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** One read of the rent files. */
private class RentData(
    val items: List<RentItem> = emptyList(),
    val customers: List<RentCustomer> = emptyList(),
    val rentals: List<Rental> = emptyList(),
    val costs: List<RentCost> = emptyList(),
    val sales: List<RentSale> = emptyList(),
    val now: Long = System.currentTimeMillis(),
)

/**
 * The rent shop screen. [onDismiss] closes it (Escape, when opened from the dashboard);
 * [onLogout], given for a rent-only shop, signs out from the menu.
 */
@Composable
fun RentShopScreen(vm: PosViewModel, onDismiss: () -> Unit = {}, onLogout: (() -> Unit)? = null) {
    val uiState by vm.uiState.collectAsState()
    val settings = uiState.settings
    // Set while composing, so this pass already reads the shop's language.
    rentLanguage = settings.language
    val scope = rememberCoroutineScope()
    // `page` and `selId` together pick the page on the right. `selId` is the item or customer id
    // for the detail and form pages. The form pages get it as is, so null there means a new
    // record, while the detail pages fall back to 0.
    var page by remember { mutableStateOf(RPage.DASH) }
    var selId by remember { mutableStateOf<Long?>(null) }
    // Reload counter. `produceState` below is keyed on it, so every increment starts a fresh read
    // of RentStore. Increments come from `ctx.reload`, from the minute tick and from `rentWith`'s
    // callers. Changing the key cancels the read still running for the old key.
    var version by remember { mutableIntStateOf(0) }
    // Banner text shown above the current page until OK is tapped. Null hides the banner.
    var message by remember { mutableStateOf<String?>(null) }
    // Kept as a `MutableState` object rather than a delegated var, so the same holder can be
    // handed to RentExitKeyHandler and RentReturnDialog, which both read it and set it back to
    // null.
    val returning = remember { mutableStateOf<Rental?>(null) }
    // These live here rather than in a page, so they keep their values while the user moves
    // between pages. They start at 0 and an empty string.
    var quickItem by remember { mutableLongStateOf(0L) }
    var quickPhone by remember { mutableStateOf("") }
    // Set by `rentWith` to the item just picked, and passed to the pages through `ctx`.
    var rentItemPre by remember { mutableLongStateOf(0L) }
    // The cart is held at screen level, so it outlives page switches and reloads. `rentWith` adds
    // at most one line per item id.
    val cart = remember { mutableStateListOf<CartLine>() }
    // 0 stands for no customer chosen, and `setCartCust` turns null into 0.
    var cartCust by remember { mutableLongStateOf(0L) }
    // Rental waiting for its invoice. It stays set until a reload contains that rental (see the
    // effect below).
    var pendingInvoice by remember { mutableStateOf<Rental?>(null) }
    // Lets the outer Box take focus, so its preview key handler receives key presses.
    val focus = remember { FocusRequester() }
    // Overdue marks follow the clock: the data is read again every minute.
    LaunchedEffect(Unit) { while (true) { delay(60_000); version++ } }
    // The first frame shows an empty `RentData` until the read on `Dispatchers.IO` finishes. This
    // keeps the five file reads off the main thread. The clock value is taken in the same read, so
    // overdue checks use the time the data was loaded.
    val data by produceState(RentData(), version) {
        value = withContext(Dispatchers.IO) {
            RentData(RentStore.items(), RentStore.customers(), RentStore.rentals(),
                RentStore.costs(), RentStore.sales(), System.currentTimeMillis())
        }
    }
    // Declared `lateinit` first so the `rentWith` lambda inside the constructor can call
    // `ctx.item` on the finished object. That lambda only runs on a later click, after the
    // assignment has happened.
    lateinit var ctx: RentCtx
    // Rebuilt on every recomposition, so pages always see the latest data and state values. Its
    // lambdas write back into the remembered state above, which triggers the next recomposition.
    ctx = RentCtx(
        currency = settings.currencySymbol,
        items = data.items, customers = data.customers, rentals = data.rentals,
        costs = data.costs, sales = data.sales, now = data.now,
        nav = { p, id -> page = p; selId = id },
        reload = { version++ },
        say = { message = it },
        askReturn = { returning.value = it },
        scope = scope,
        settings = settings,
        saveSettings = { vm.updateSettings(it) },
        // Opened once the reload shows the new rentals, so the PDF holds the whole bill.
        openInvoice = { pendingInvoice = it },
        quickItem = quickItem, quickPhone = quickPhone,
        setQuick = { i, p -> quickItem = i; quickPhone = p },
        rentWith = { itemId, custId ->
            rentItemPre = itemId
            if (custId > 0) cartCust = custId
            ctx.item(itemId)?.let { i -> if (cart.none { it.item.id == i.id }) cart.add(CartLine(i)) }
            page = RPage.RENT
        },
        rentItemPre = rentItemPre,
        cart = cart,
        cartCust = cartCust,
        setCartCust = { cartCust = it ?: 0L },
    )
    // Restarts whenever `data` or `pendingInvoice` changes. Example: `openInvoice(r)` sets
    // `pendingInvoice`; while the loaded rentals lack `r.id` nothing happens. Once a reload brings
    // `r` in, the PDF opens and `pendingInvoice` is cleared, so it opens only once.
    LaunchedEffect(data, pendingInvoice) {
        val r = pendingInvoice ?: return@LaunchedEffect
        if (data.rentals.any { it.id == r.id }) { pendingInvoice = null; ctx.openInvoicePdf(r) }
    }
    // `runCatching` guards against `requestFocus` throwing if the requester is not attached yet.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    // `onPreviewKeyEvent` sees keys before focused children such as text fields. The handler is
    // given `onLogout`, `onDismiss` and the open return dialog state.
    Box(Modifier.fillMaxSize().onPreviewKeyEvent(RentExitKeyHandler(onLogout, onDismiss, returning))
        .focusRequester(focus).focusable()) {
        // When the language changes, the whole page subtree is thrown away and rebuilt. State
        // remembered inside pages is reset, and every `rt` label is read again.
        key(settings.language) {
            Row(Modifier.fillMaxSize()) {
                // The exit action is `onLogout` when given, otherwise `onDismiss`; the flag picks
                // the button label. Picking an entry clears `selId`, so a detail page never reuses
                // an old id.
                RentMenu(page, onLogout ?: onDismiss, onLogout != null) { page = it; selId = null }
                Column(Modifier.weight(1f).fillMaxHeight().padding(16.dp)) {
                    message?.let { m ->
                        Surface(color = MaterialTheme.colorScheme.secondaryContainer, shape = MaterialTheme.shapes.small,
                            modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
                            Row(Modifier.padding(horizontal = 12.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                                Text(m, Modifier.weight(1f))
                                TextButton(onClick = { message = null }) { Text(rt("OK", "حسناً", "ঠিক আছে")) }
                            }
                        }
                    }
                    // `weight(1f)` gives the current page all the height left below the banner.
                    Box(Modifier.weight(1f).fillMaxWidth()) {
                        when (page) {
                            RPage.DASH -> RentDashPage(ctx)
                            RPage.RENT -> RentCartPage(ctx)
                            RPage.ACTIVE -> RentActivePage(ctx)
                            RPage.ITEMS -> RentItemsPage(ctx)
                            // A missing id becomes 0 for the detail pages. The form pages below
                            // keep null.
                            RPage.ITEM -> RentItemPage(ctx, selId ?: 0L)
                            RPage.ITEM_FORM -> RentItemFormPage(ctx, selId)
                            RPage.CUSTS -> RentCustomersPage(ctx)
                            RPage.CUST -> RentCustomerPage(ctx, selId ?: 0L)
                            RPage.CUST_FORM -> RentCustomerFormPage(ctx, selId)
                            RPage.HISTORY -> RentHistoryPage(ctx)
                            RPage.REPORTS -> RentReportsPage(ctx)
                            RPage.COSTS -> RentCostsPage(ctx)
                            RPage.SETTINGS -> RentSettingsPage(ctx)
                        }
                    }
                }
            }
            // Drawn inside the `key` block, on top of the row, for as long as `returning` holds a
            // rental. The dialog clears it on confirm, cancel or dismiss.
            returning.value?.let { r -> RentReturnDialog(ctx, r, returning) }
        }
    }
}

/** The side menu: one entry per top page, then close or log out. */
@Composable
private fun RentMenu(page: RPage, onExit: () -> Unit, isLogout: Boolean, onPick: (RPage) -> Unit) {
    // Labels are built on each composition, so they follow `rentLanguage`.
    val entries = listOf(
        RPage.DASH to rt("Dashboard", "الرئيسية", "ড্যাশবোর্ড"),
        RPage.RENT to rt("New rental", "إيجار جديد", "নতুন ভাড়া"),
        RPage.ACTIVE to rt("Rented out", "المؤجَّر حالياً", "ভাড়ায় আছে"),
        RPage.ITEMS to rt("Items", "الأصناف", "আইটেম"),
        RPage.CUSTS to rt("Customers", "العملاء", "গ্রাহক"),
        RPage.HISTORY to rt("History", "السجل", "ইতিহাস"),
        RPage.REPORTS to rt("Reports", "التقارير", "রিপোর্ট"),
        RPage.COSTS to rt("Costs", "التكاليف", "খরচ"),
        RPage.SETTINGS to rt("Settings", "الإعدادات", "সেটিংস"),
    )
    Column(
        Modifier.width(200.dp).fillMaxHeight().background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(8.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(rt("Rent shop", "التأجير", "ভাড়া"), fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(8.dp))
        // Detail and form pages keep their list entry highlighted. For example, `ITEM_FORM` marks
        // Items and `CUST` marks Customers.
        entries.forEach { (p, label) ->
            val selected = page == p || (p == RPage.ITEMS && (page == RPage.ITEM || page == RPage.ITEM_FORM)) ||
                (p == RPage.CUSTS && (page == RPage.CUST || page == RPage.CUST_FORM))
            NavigationDrawerItem(label = { Text(label) }, selected = selected, onClick = { onPick(p) })
        }
        Spacer(Modifier.weight(1f))
        TextButton(onClick = onExit) {
            Text(if (isLogout) rt("Log out", "تسجيل الخروج", "লগ আউট") else rt("Close", "إغلاق", "বন্ধ"))
        }
    }
}

/**
 * Return of an open rental: how many units come back and how the rest is settled. The late fee
 * shown is the one RentOps.applyReturn charges (15 minutes' grace, then RentCalc.lateFee per unit).
 */
@Composable
private fun RentReturnDialog(ctx: RentCtx, r: Rental, returning: MutableState<Rental?>) {
    // `remember(r.id)` resets the fields when a different rental is opened. The unit count starts
    // at all units of the rental.
    var qtyText by remember(r.id) { mutableStateOf(r.qty.toString()) }
    var settle by remember(r.id) { mutableStateOf("CASH") }
    var note by remember(r.id) { mutableStateOf("") }
    // Lenient parse: blank text falls back to all `r.qty` units, then the value is clamped to
    // 1..`r.qty`. With `r.qty` 3, "7" gives 3, "0" gives 1 and "" gives 3.
    val qty = (qtyText.toIntOrNull() ?: r.qty).coerceIn(1, r.qty)
    val item = ctx.item(r.itemId)
    // Uses the wall clock at composition time, not `ctx.now`, and is negative while the rental is
    // not yet due.
    val lateMs = System.currentTimeMillis() - r.dueMs
    // The grace is 15 × 60 × 1000 = 900000 ms. Past it, the full lateness (grace included) goes to
    // `RentCalc.lateFee`, times the units returned. Example: 20 minutes late with 2 units gives `2
    // × lateFee(item, 1200000)`. An unknown item gives 0.
    val fee = if (item != null && lateMs > 15 * 60 * 1000L) RentCalc.lateFee(item, lateMs) * qty else 0.0
    // Dismissing the dialog only clears `returning`; nothing is written.
    CrossPlatformDialog(
        onDismissRequest = { returning.value = null },
        title = { Text(rt("Return", "إرجاع", "ফেরত") + " " + r.number) },
        content = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text((item?.name ?: "") + " · " + (ctx.cust(r.customerId)?.name ?: ""))
                Text(rt("Due", "موعد الإرجاع", "ফেরতের সময়") + ": " + rentDate(r.dueMs))
                // Only multi-unit rentals show the count field. The filter keeps digits only, so
                // the parse above fails just on empty or overflowing text.
                if (r.qty > 1) OutlinedTextField(qtyText, { qtyText = it.filter(Char::isDigit) },
                    label = { Text(rt("Units returned", "الوحدات المرجعة", "ফেরত ইউনিট") + " (1–${r.qty})") }, singleLine = true)
                Text(rt("Late fee", "غرامة التأخير", "দেরির চার্জ") + ": " + ctx.money(fee),
                    color = if (fee > 0) BadRed else MaterialTheme.colorScheme.onSurface)
                Text(rt("Still unpaid", "المتبقي", "বাকি") + ": " + ctx.money(r.unpaid))
                Text(rt("Settle by", "التسوية", "পরিশোধ"), fontWeight = FontWeight.Bold)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The keys CASH, CARD and DUE are what `applyReturn` receives as "settle" in
                    // the JSON.
                    listOf("CASH" to rt("Cash", "نقداً", "নগদ"), "CARD" to rt("Card", "بطاقة", "কার্ড"),
                        "DUE" to rt("Leave due", "آجل", "বাকি রাখুন")).forEach { (k, label) ->
                        RadioButton(settle == k, { settle = k }); Text(label)
                    }
                }
                OutlinedTextField(note, { note = it }, label = { Text(rt("Note", "ملاحظة", "নোট")) }, modifier = Modifier.fillMaxWidth())
            }
        },
        confirmButton = {
            Button(onClick = {
                RentOps.applyReturn(JSONObject().put("id", r.id).put("qty", qty).put("settle", settle).put("note", note))
                returning.value = null
                ctx.say(rt("Returned", "تم الإرجاع", "ফেরত হয়েছে") + " ${r.number}" +
                    if (fee > 0) " · " + rt("late fee", "غرامة التأخير", "দেরির চার্জ") + " " + ctx.money(fee) else "")
                ctx.reload()
            }) { Text(rt("Return", "إرجاع", "ফেরত")) }
        },
        dismissButton = { TextButton(onClick = { returning.value = null }) { Text(rt("Cancel", "إلغاء", "বাতিল")) } },
    )
}
