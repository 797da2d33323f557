/*
 * The signed-in shell: the top bar with the shop's tools, the barcode box, the snackbar fed by the
 * view model's notices, the keyboard shortcuts of PosKeyEventHandler and the dialogs the tools
 * open. Each tool opens one area of the shop; the area's screen is composed in the area switch at
 * the end of the dashboard.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Assignment
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.Label
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.PlaylistAdd
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.QueryStats
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.TravelExplore
import androidx.compose.material.icons.filled.Undo
import androidx.compose.material.icons.filled.Widgets
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewModelScope
import com.velrovel.souqpulse.presentation.viewmodel.PosUiState
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel
import com.velrovel.souqpulse.presentation.viewmodel.addScaledItem
import com.velrovel.souqpulse.presentation.viewmodel.addToCartAtSalePrice
import com.velrovel.souqpulse.utils.AppLanguage
import com.velrovel.souqpulse.utils.AuthManager
import com.velrovel.souqpulse.utils.InvoiceScan
import com.velrovel.souqpulse.utils.LocalAppLanguage
import com.velrovel.souqpulse.utils.SubscriptionGuard
import com.velrovel.souqpulse.utils.tr
import kotlinx.coroutines.launch

// ── Dashboard actions used by PosKeyEventHandler ────────────────────────────────────────────

/** Opens the cash payment dialog with [total] as the first tendered amount. */
fun startCashPayment(
    uiState: State<PosUiState>,
    initialCashTenderedAmount: MutableState<Double>,
    showCashPaymentDialog: MutableState<Boolean>,
    total: Double,
) {
    // The amount is set before the dialog is shown. The cash dialog reads its first tendered
    // amount only when it is first composed, so it starts with the exact total.
    initialCashTenderedAmount.value = total
    showCashPaymentDialog.value = true
}

/** Puts the keyboard focus back into the barcode box. */
fun focusScanner(focus: FocusRequester) {
    // The box may not be composed yet (or any more), in which case there is nothing to focus.
    runCatching { focus.requestFocus() }
}

/** Looks up the typed or scanned barcode and adds the product to the cart. */
fun submitBarcode(viewModel: PosViewModel, barcodeInput: MutableState<TextFieldValue>, focus: FocusRequester) {
    // The box is cleared and focused again before the lookup starts, so the next scan can begin
    // while the coroutine is still running.
    val code = barcodeInput.value.text.trim()
    barcodeInput.value = TextFieldValue("")
    focusScanner(focus)
    if (code.isEmpty()) return
    // The lookup runs in the view model's scope, so it is not tied to this composition.
    viewModel.viewModelScope.launch {
        val product = viewModel.findProductByBarcode(code)
        // A product found by barcode goes into the cart at its sale price. If none is found, a
        // code that addScaledItem takes is finished. A code that is not an invoice opens quick add
        // with the code filled in. An invoice code brings the "No item" notice only when no
        // invoice has been scanned already.
        if (product != null) viewModel.addToCartAtSalePrice(product)
        else if (viewModel.addScaledItem(code)) return@launch
        else if (InvoiceScan.parse(code) == null) viewModel.showQuickAdd(code)
        else if (viewModel.scannedInvoice.value == null) viewModel.notify(viewModel.t("No item with barcode $code", "لا يوجد صنف بالباركود $code", "$code বারকোডের কোনো পণ্য নেই"))
    }
}

/** Replaces the barcode box text. */
fun updateBarcodeInput(viewModel: PosViewModel, barcodeInput: MutableState<TextFieldValue>, value: TextFieldValue) {
    barcodeInput.value = value
}

/**
 * Opens Settings at [tab]. While the admin lock is on, a cashier needs a manager's approval first:
 * the opening is parked in [pendingManagerAction] until the manager prompt approves it.
 */
fun openSettings(
    initialTab: MutableState<Int>,
    minimized: MutableState<Boolean>,
    nonce: MutableState<Int>,
    show: MutableState<Boolean>,
    viewModel: PosViewModel,
    pendingManagerAction: MutableState<() -> Unit>,
    tab: Int,
) {
    // The nonce goes up on every opening, so opening again at the tab already stored still changes
    // a value that the Settings dialog is given. The dialog is also brought back from minimized.
    val open = {
        initialTab.value = tab
        minimized.value = false
        nonce.value += 1
        show.value = true
    }
    // With no active staff user, the role is null, which is neither Admin nor Manager. So while
    // the lock is on, the opening is parked for approval.
    val role = viewModel.activeStaffUser?.role
    // Admin and Manager are matched ignoring case. With the lock off, any role opens Settings at
    // once.
    if (!AdminLock.on || role.equals("Admin", true) || role.equals("Manager", true)) open()
    else pendingManagerAction.value = open
}

/** No action waiting for a manager's approval. */
private val NoManagerAction: () -> Unit = {}

/** Settings tab of the sales reports. */
private const val SALES_REPORTS_TAB = 10

/** The shop's areas, each opened from its tool in the top bar. */
internal enum class DashboardArea {
    /**
     * The order of the entries is the order of the tools in the top bar, because the tools are
     * built from DashboardArea.entries.
     */
    HELD_BILLS, RETURNS, CUSTOMERS, DUE_BOOK, PURCHASES, INVENTORY, TRANSFERS, LABELS, STOCK_LOG,
    RENT_SHOP, SERVICE_JOBS, USED_BUY, QUOTATIONS, OFFERS, WANTED, ATTENDANCE, SHOP_NETWORK,
    CASH_IN_OUT, WEB_ORDERS, OTHER_ITEMS,
}

/** Title, hint and icon of an area's tool. */
@Composable
private fun DashboardArea.tab(): SubTab = when (this) {
    // Each title and hint is picked with tr for the current language.
    DashboardArea.HELD_BILLS -> SubTab(tr("Held bills", "الفواتير المعلقة", "হোল্ড বিল"), tr("Resume a parked bill", "استئناف فاتورة معلقة", "রাখা বিল আবার খুলুন"), Icons.Default.Receipt)
    DashboardArea.RETURNS -> SubTab(tr("Returns", "المرتجعات", "রিটার্ন"), tr("Return or exchange a sold item", "إرجاع أو استبدال صنف مباع", "বিক্রি করা পণ্য ফেরত বা বদল"), Icons.Default.Undo)
    DashboardArea.CUSTOMERS -> SubTab(tr("Customers", "العملاء", "গ্রাহক"), tr("Customers and points", "العملاء والنقاط", "গ্রাহক ও পয়েন্ট"), Icons.Default.People)
    DashboardArea.DUE_BOOK -> SubTab(tr("Due book", "دفتر الديون", "বাকির খাতা"), tr("Credit sales and payments", "البيع الآجل والتحصيل", "বাকি বিক্রি ও আদায়"), Icons.Default.MenuBook)
    DashboardArea.PURCHASES -> SubTab(tr("Purchases", "المشتريات", "কেনাকাটা"), tr("Supplier bills and payments", "فواتير الموردين والدفعات", "সরবরাহকারীর বিল ও পেমেন্ট"), Icons.Default.ShoppingCart)
    DashboardArea.INVENTORY -> SubTab(tr("Inventory", "المخزون", "স্টক"), tr("Products and categories", "الأصناف والفئات", "পণ্য ও ক্যাটাগরি"), Icons.Default.Inventory2)
    DashboardArea.TRANSFERS -> SubTab(tr("Transfers", "التحويلات", "ট্রান্সফার"), tr("Move stock between branches", "نقل المخزون بين الفروع", "শাখার মধ্যে স্টক সরান"), Icons.Default.SwapHoriz)
    DashboardArea.LABELS -> SubTab(tr("Labels", "الملصقات", "লেবেল"), tr("Print barcode labels", "طباعة ملصقات الباركود", "বারকোড লেবেল প্রিন্ট"), Icons.Default.Label)
    DashboardArea.STOCK_LOG -> SubTab(tr("Stock log", "سجل المخزون", "স্টক লগ"), tr("Every stock change", "كل تغييرات المخزون", "স্টকের প্রতিটি পরিবর্তন"), Icons.Default.History)
    DashboardArea.RENT_SHOP -> SubTab(tr("Rent shop", "التأجير", "ভাড়া"), tr("Rentals and returns", "الإيجارات والإرجاع", "ভাড়া ও ফেরত"), Icons.Default.Storefront)
    DashboardArea.SERVICE_JOBS -> SubTab(tr("Service jobs", "الصيانة", "সার্ভিস"), tr("Repair tickets", "تذاكر الصيانة", "মেরামতের টিকিট"), Icons.Default.Build)
    DashboardArea.USED_BUY -> SubTab(tr("Used buy", "شراء مستعمل", "পুরোনো কেনা"), tr("Buy used items", "شراء أجهزة مستعملة", "পুরোনো পণ্য কিনুন"), Icons.Default.PhoneAndroid)
    DashboardArea.QUOTATIONS -> SubTab(tr("Quotations", "عروض الأسعار", "কোটেশন"), tr("Price quotations", "عروض الأسعار", "দামের কোটেশন"), Icons.Default.Description)
    DashboardArea.OFFERS -> SubTab(tr("Offers", "العروض", "অফার"), tr("Special prices and posters", "أسعار خاصة وملصقات", "বিশেষ দাম ও পোস্টার"), Icons.Default.LocalOffer)
    DashboardArea.WANTED -> SubTab(tr("Wanted", "النواقص", "দরকারি"), tr("Items to reorder", "أصناف لإعادة الطلب", "আবার অর্ডারের পণ্য"), Icons.Default.PlaylistAdd)
    DashboardArea.ATTENDANCE -> SubTab(tr("Attendance", "الحضور", "হাজিরা"), tr("Staff attendance and pay", "حضور الموظفين ورواتبهم", "কর্মীর হাজিরা ও বেতন"), Icons.Default.Fingerprint)
    DashboardArea.SHOP_NETWORK -> SubTab(tr("Shop network", "شبكة المتاجر", "দোকান নেটওয়ার্ক"), tr("Find items at other shops", "ابحث عن أصناف في متاجر أخرى", "অন্য দোকানে পণ্য খুঁজুন"), Icons.Default.TravelExplore)
    DashboardArea.CASH_IN_OUT -> SubTab(tr("Cash in/out", "إيداع/سحب", "ক্যাশ ইন/আউট"), tr("Drawer money and expenses", "نقد الدرج والمصروفات", "ড্রয়ারের টাকা ও খরচ"), Icons.Default.AccountBalanceWallet)
    DashboardArea.WEB_ORDERS -> SubTab(tr("Web orders", "طلبات الإنترنت", "ওয়েব অর্ডার"), tr("Online orders", "الطلبات عبر الإنترنت", "অনলাইন অর্ডার"), Icons.Default.Assignment)
    DashboardArea.OTHER_ITEMS -> SubTab(tr("Other items", "أصناف أخرى", "অন্যান্য পণ্য"), tr("Side catalogue and quick items", "كتالوج جانبي وأصناف سريعة", "পার্শ্ব ক্যাটালগ ও দ্রুত পণ্য"), Icons.Default.Widgets)
}

/** Whether the shop's settings show the area's tool. */
private fun DashboardArea.shown(ui: PosUiState): Boolean {
    // Areas tied to a shop feature follow its setting. Transfers show only when there is at least
    // one branch. All other areas always show.
    val s = ui.settings
    return when (this) {
        DashboardArea.DUE_BOOK -> s.featureDueBook
        DashboardArea.PURCHASES -> s.featurePurchases
        DashboardArea.LABELS -> s.featureLabels
        DashboardArea.RENT_SHOP -> s.featureRentShop
        DashboardArea.SERVICE_JOBS -> s.featureService
        DashboardArea.USED_BUY -> s.featureUsedBuy
        DashboardArea.QUOTATIONS -> s.featureQuotation
        DashboardArea.OFFERS -> s.featureOffers
        DashboardArea.ATTENDANCE -> s.attendanceOn
        DashboardArea.SHOP_NETWORK -> s.featureShopNetwork
        DashboardArea.TRANSFERS -> ui.branches.isNotEmpty()
        else -> true
    }
}

/** Areas whose screen is composed in the area switch below. */
private val DashboardArea.written: Boolean
    get() = this == DashboardArea.STOCK_LOG || this == DashboardArea.INVENTORY || this == DashboardArea.RENT_SHOP || this == DashboardArea.HELD_BILLS
        || this == DashboardArea.QUOTATIONS || this == DashboardArea.WANTED
        || this == DashboardArea.SERVICE_JOBS || this == DashboardArea.USED_BUY
        || this == DashboardArea.CUSTOMERS || this == DashboardArea.DUE_BOOK
        || this == DashboardArea.CASH_IN_OUT || this == DashboardArea.OFFERS || this == DashboardArea.WEB_ORDERS
        || this == DashboardArea.PURCHASES
        || this == DashboardArea.TRANSFERS || this == DashboardArea.LABELS
        || this == DashboardArea.RETURNS
        || this == DashboardArea.ATTENDANCE
        || this == DashboardArea.SHOP_NETWORK
        || this == DashboardArea.OTHER_ITEMS

/**
 * The signed-in dashboard. [onLogout] returns to the sign-in screen; [onShowNotification], when
 * given, takes the notices instead of the snackbar.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PosDashboardScreen(
    viewModel: PosViewModel,
    onLogout: () -> Unit,
    onShowNotification: ((String) -> Unit)? = null,
) {
    val lang = LocalAppLanguage.current
    val uiStateHolder = viewModel.uiState.collectAsState()
    val uiState by uiStateHolder
    val settings = uiState.settings
    val snackbarHostState = remember { SnackbarHostState() }
    val subscription by viewModel.subscription.collectAsState()
    // Only the LOCKED state stops new sales. It is used below for the lock card, the key handler
    // and the selling area.
    val salesLocked = SubscriptionGuard.state(subscription) == SubscriptionGuard.State.LOCKED

    // State read and written by the keyboard shortcuts.
    val barcodeInput = remember { mutableStateOf(TextFieldValue("")) }
    val scannerFocusRequester = remember { FocusRequester() }
    val isScannerFocused = remember { mutableStateOf(false) }
    val swallowTypedKey = remember { mutableStateOf(false) }
    // A plain array instead of Compose state, so writes to it do not trigger recomposition.
    val lastShortcutNote = remember { LongArray(1) }
    val customerBarActive = remember { mutableStateOf(false) }
    val initialCashTenderedAmount = remember { mutableStateOf(0.0) }
    val showCashPaymentDialog = remember { mutableStateOf(false) }
    val dueNoBill = remember { mutableStateOf(false) }
    val showDueSaleDialog = remember { mutableStateOf(false) }
    val showSettingsDialog = remember { mutableStateOf(false) }
    val settingsInitialTabIndex = remember { mutableStateOf(0) }
    val settingsMinimized = remember { mutableStateOf(false) }
    val settingsTabNonce = remember { mutableStateOf(0) }
    // NoManagerAction marks that nothing is waiting. It is compared by identity (!==), so any
    // other lambda counts as a parked action.
    val pendingManagerAction = remember { mutableStateOf(NoManagerAction) }
    val showCustomerDialog = remember { mutableStateOf(false) }
    val showReceiptDialog = remember { mutableStateOf(false) }
    val compactScreen = remember { mutableStateOf(false) }
    val adminApproval = remember { AdminApproval() }

    var openArea by remember { mutableStateOf<DashboardArea?>(null) }
    var showSubscription by remember { mutableStateOf(false) }
    var showRenew by remember { mutableStateOf(false) }
    var showExpiry by remember { mutableStateOf(false) }
    var showSaleDate by remember { mutableStateOf(false) }
    var showSupport by remember { mutableStateOf(false) }

    val compact = LocalCompactLayout.current
    // Runs after every successful composition, so compactScreen follows the current compact
    // layout.
    SideEffect { CompactScreenUpdate(compact, compactScreen).update() }

    // Notices from the view model go to the host's callback or the snackbar.
    LaunchedEffect(viewModel, onShowNotification) {
        // Restarts when the view model or the callback changes. While a callback is given, notices
        // go only to it and never to the snackbar.
        if (onShowNotification != null) viewModel.messages.collect { onShowNotification(it) }
        else viewModel.messages.collect(SnackbarMessageCollector(snackbarHostState))
    }

    // True while any dialog or area is open or an approval is waiting; the key handler is given
    // this value. A minimized Settings dialog does not count as open.
    val anyDialogOpen = showCashPaymentDialog.value || showDueSaleDialog.value ||
        (showSettingsDialog.value && !settingsMinimized.value) || showCustomerDialog.value ||
        showReceiptDialog.value || openArea != null || showSubscription || showRenew || showExpiry ||
        showSaleDate || showSupport || pendingManagerAction.value !== NoManagerAction ||
        adminApproval.pending != null
    // Rebuilt on every recomposition, so the handler always sees the current flags, the settings
    // and the last cart line.
    val keyHandler = PosKeyEventHandler(
        shortcutsOn = settings.keyboardShortcuts,
        anyDialogOpen = anyDialogOpen,
        scannerContent = null,
        salesLocked = salesLocked,
        plusKeyLine = uiState.cartItems.lastOrNull(),
        viewModel = viewModel,
        lastShortcutNote = lastShortcutNote,
        swallowTypedKey = swallowTypedKey,
        customerBarActive = customerBarActive,
        barcodeInput = barcodeInput,
        uiState = uiStateHolder,
        initialCashTenderedAmount = initialCashTenderedAmount,
        showCashPaymentDialog = showCashPaymentDialog,
        dueNoBill = dueNoBill,
        showDueSaleDialog = showDueSaleDialog,
        scannerFocusRequester = scannerFocusRequester,
        isScannerFocused = isScannerFocused,
        settingsInitialTabIndex = settingsInitialTabIndex,
        settingsMinimized = settingsMinimized,
        settingsTabNonce = settingsTabNonce,
        showSettingsDialog = showSettingsDialog,
        pendingManagerAction = pendingManagerAction,
        showCustomerDialog = showCustomerDialog,
        showReceiptDialog = showReceiptDialog,
    )
    // Puts focus in the barcode box once, when the dashboard is first shown.
    LaunchedEffect(Unit) { focusScanner(scannerFocusRequester) }

    // The products flow is created once for each view model, instead of again on every
    // recomposition.
    val allProducts by remember(viewModel) { viewModel.repository.getAllProducts() }.collectAsState(emptyList())
    // Expired and soon-to-expire items are worked out again only when the product list changes.
    val (expiredItems, soonItems) = remember(allProducts) { expiryAlerts(allProducts) }
    val heldBills by viewModel.heldBills.collectAsState()
    // Unread network counts are asked for only when the shop network feature is on and a server
    // URL is set.
    val netUnread by rememberNetUnread(viewModel, settings.featureShopNetwork && settings.cPanelServerUrl.isNotBlank())
    // Only the areas the settings allow get a tool. Held bills show the number of held bills, and
    // the shop network shows its unread count. A tool whose area is not in written is built with
    // false where the reports and settings tools pass true.
    val areaTools = DashboardArea.entries.filter { it.shown(uiState) }.map { area ->
        val t = area.tab()
        val badge = if (area == DashboardArea.HELD_BILLS) heldBills.size else if (area == DashboardArea.SHOP_NETWORK) netUnread else 0
        area to TopTool(t.icon, t.title, MaterialTheme.colorScheme.primary, MaterialTheme.colorScheme.primaryContainer, badge, area.written) {
            openArea = area
        }
    }
    val reportsTool = TopTool(
        Icons.Default.QueryStats, tr("Reports", "التقارير", "রিপোর্ট"),
        MaterialTheme.colorScheme.primary, MaterialTheme.colorScheme.primaryContainer, 0, true,
    ) {
        // Reports open the Settings dialog at the sales reports tab, under the same manager rule
        // as Settings.
        openSettings(settingsInitialTabIndex, settingsMinimized, settingsTabNonce, showSettingsDialog, viewModel, pendingManagerAction, SALES_REPORTS_TAB)
    }
    val settingsTool = TopTool(
        Icons.Default.Settings, tr("Settings", "الإعدادات", "সেটিংস"),
        MaterialTheme.colorScheme.primary, MaterialTheme.colorScheme.primaryContainer, 0, true,
    ) {
        openSettings(settingsInitialTabIndex, settingsMinimized, settingsTabNonce, showSettingsDialog, viewModel, pendingManagerAction, 0)
    }
    val switches = buildList {
        add(TopToolSwitch(Icons.Default.Keyboard, tr("Keyboard shortcuts", "اختصارات لوحة المفاتيح", "কিবোর্ড শর্টকাট"), settings.keyboardShortcuts) {
            viewModel.updateSettings(settings.copy(keyboardShortcuts = it))
        })
        // The dark theme switch shows only when the topTheme setting is on. It stores DARK or
        // LIGHT.
        if (settings.topTheme) add(TopToolSwitch(Icons.Default.DarkMode, tr("Dark theme", "الوضع الداكن", "ডার্ক থিম"), settings.themeMode.equals("DARK", true)) {
            viewModel.updateSettings(settings.copy(themeMode = if (it) "DARK" else "LIGHT"))
        })
    }

    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) },
        modifier = Modifier.fillMaxSize().onPreviewKeyEvent(keyHandler),
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // ── Top bar ──
            Surface(tonalElevation = 3.dp, modifier = Modifier.fillMaxWidth()) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.widthIn(max = 240.dp)) {
                        // A blank English store name falls back to the signed-in profile's company
                        // name, or to empty when there is no profile.
                        Text(
                            settings.storeNameEn.ifBlank { AuthManager.getProfile()?.companyName.orEmpty() },
                            fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                        val who = viewModel.activeStaffUser?.name.orEmpty()
                        val branch = uiState.activeBranchName
                        // Blank parts are dropped, so the line never starts or ends with a
                        // separator.
                        Text(
                            listOf(who, branch).filter { it.isNotBlank() }.joinToString(" · "),
                            fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1,
                        )
                    }
                    Row(
                        Modifier.weight(1f).horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        areaTools.forEach { (_, tool) -> TopToolButton(tool, compact) }
                        TopToolButton(reportsTool, compact)
                        TopToolButton(settingsTool, compact)
                    }
                    SubscriptionBadge(subscription) { showSubscription = true }
                    if (expiredItems.isNotEmpty() || soonItems.isNotEmpty()) {
                        ExpiryChip(expiredItems.size, soonItems.size, compact) { showExpiry = true }
                    }
                    SaleDateChip(
                        manualSaleTime = viewModel.manualSaleTime.collectAsState().value,
                        language = lang,
                        onClick = { showSaleDate = true },
                        onClear = { viewModel.setManualSaleTime(null) },
                    )
                    switches.forEach { TopToolSwitchRow(it) }
                    if (settings.topLanguage) {
                        IconButton(onClick = {
                            val all = AppLanguage.entries
                            viewModel.updateSettings(settings.copy(language = all[(all.indexOf(settings.language) + 1) % all.size]))
                        }) { Icon(Icons.Default.Language, tr("Language", "اللغة", "ভাষা")) }
                    }
                    IconButton(onClick = { showSupport = true }) {
                        Icon(Icons.Default.SupportAgent, tr("Support", "الدعم", "সাপোর্ট"))
                    }
                    IconButton(onClick = onLogout) {
                        Icon(Icons.Default.Logout, tr("Sign out", "تسجيل الخروج", "সাইন আউট"))
                    }
                }
            }

            // ── Barcode box ──
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OutlinedTextField(
                    value = barcodeInput.value,
                    onValueChange = { updateBarcodeInput(viewModel, barcodeInput, it) },
                    label = { Text(tr("Scan or type a barcode", "امسح أو اكتب الباركود", "বারকোড স্ক্যান বা লিখুন")) },
                    leadingIcon = { Icon(Icons.Default.QrCodeScanner, null) },
                    singleLine = true,
                    modifier = Modifier
                        .widthIn(min = 320.dp, max = 560.dp)
                        .focusRequester(scannerFocusRequester)
                        .onFocusChanged { isScannerFocused.value = it.isFocused }
                        .onPreviewKeyEvent { e ->
                            if (e.type == KeyEventType.KeyDown && (e.key == Key.Enter || e.key == Key.NumPadEnter)) {
                                submitBarcode(viewModel, barcodeInput, scannerFocusRequester); true
                            } else false
                        },
                )
            }

            // ── Subscription lock: new sales stop while it is locked ──
            if (salesLocked) {
                // While sales are locked, the lock card sits above the selling area. The card can
                // recheck the subscription or open the renew dialog.
                Box(Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
                    SubscriptionLockedCard(
                        info = subscription,
                        onRecheck = { viewModel.recheckSubscription() },
                        modifier = Modifier.widthIn(max = 560.dp),
                        onPay = { showRenew = true },
                    )
                }
            }
            // The selling area shares the payment, due-sale and receipt flags with the key
            // handler, so a shortcut and a button open the same dialogs. Its weight gives it all
            // the height left below the bars.
            SellingArea(
                viewModel, uiStateHolder, salesLocked, snackbarHostState, onShowNotification, customerBarActive,
                initialCashTenderedAmount, showCashPaymentDialog, dueNoBill, showDueSaleDialog, showReceiptDialog,
                scannerFocusRequester, Modifier.weight(1f),
            )
        }
    }

    // ── Dialogs ──
    if (showSubscription) {
        SubscriptionDialog(
            info = subscription,
            onRecheck = { viewModel.recheckSubscription() },
            onDismiss = { showSubscription = false },
            onPay = { showRenew = true },
        )
    }
    if (showRenew) {
        RenewDialog(viewModel, onRecheck = { viewModel.recheckSubscription() }, onDismiss = { showRenew = false })
    }
    if (showExpiry) {
        ExpiryDialog(expiredItems, soonItems, settings.blockExpiredSales) { showExpiry = false }
    }
    if (showSaleDate) {
        SaleDateDialog(
            current = viewModel.manualSaleTime.value,
            onConfirm = { viewModel.setManualSaleTime(it); showSaleDate = false },
            onDismiss = { showSaleDate = false },
        )
    }
    if (showSupport) {
        // The profile is read once, when the support dialog opens, and kept while it stays open.
        val profile = remember { AuthManager.getProfile() }
        SupportDialog(
            support = subscription?.support.orEmpty(),
            shopName = profile?.companyName.orEmpty(),
            shopEmail = profile?.email.orEmpty(),
            onDismiss = { showSupport = false },
            onAsk = { q, l -> viewModel.supportAsk(q, l) },
            onSend = { l, c, q -> viewModel.supportSend(q, l, c) },
        )
    }
    if (pendingManagerAction.value !== NoManagerAction) {
        // Approval clears the parked action before running it, so the action itself can park
        // another one. Dismissing throws the parked action away.
        ManagerAuthorizationDialog(
            what = "",
            onAuthorized = {
                val action = pendingManagerAction.value
                pendingManagerAction.value = NoManagerAction
                action()
            },
            onDismiss = { pendingManagerAction.value = NoManagerAction },
        )
    }
    // Minimizing hides the dialog but leaves showSettingsDialog set.
    if (showSettingsDialog.value && !settingsMinimized.value) {
        SettingsDialog(viewModel, settingsInitialTabIndex.value, settingsTabNonce.value) { showSettingsDialog.value = false }
    }
    // A pending approval holds a description and an action. Either answer clears it, and only
    // approval runs the action.
    adminApproval.pending?.let { (what, action) ->
        ManagerAuthorizationDialog(
            what = what,
            onAuthorized = { adminApproval.pending = null; action() },
            onDismiss = { adminApproval.pending = null },
        )
    }
    // At most one area is open at a time. Each close sets openArea back to null.
    when (openArea) {
        DashboardArea.STOCK_LOG -> StockUpdatesDialog(onDismiss = { openArea = null })
        // Inventory has no screen of its own here. The effect runs after composition, clears the
        // area and opens Settings at its inventory tab, under the same manager rule as the
        // Settings tool.
        DashboardArea.INVENTORY -> LaunchedEffect(Unit) {
            openArea = null
            openSettings(settingsInitialTabIndex, settingsMinimized, settingsTabNonce, showSettingsDialog, viewModel, pendingManagerAction, SettingsTabs.INVENTORY)
        }
        DashboardArea.CUSTOMERS -> Surface(Modifier.fillMaxSize()) {
            CustomersScreen(viewModel, onDismiss = { openArea = null })
        }
        DashboardArea.DUE_BOOK -> Surface(Modifier.fillMaxSize()) {
            DueBookScreen(viewModel, onDismiss = { openArea = null })
        }
        DashboardArea.SERVICE_JOBS -> ServiceJobsDialog(viewModel) { openArea = null }
        DashboardArea.USED_BUY -> UsedBuyDialog(viewModel) { openArea = null }
        DashboardArea.HELD_BILLS -> HeldBillsPanel(viewModel, settings.currencySymbol) { openArea = null }
        DashboardArea.RETURNS -> ReturnsScreen(viewModel) { openArea = null }
        DashboardArea.RENT_SHOP -> Surface(Modifier.fillMaxSize()) {
            RentShopScreen(vm = viewModel, onDismiss = { openArea = null })
        }
        DashboardArea.QUOTATIONS -> Surface(Modifier.fillMaxSize()) {
            QuotationTab(vm = viewModel, onDismiss = { openArea = null })
        }
        DashboardArea.WANTED -> Surface(Modifier.fillMaxSize()) {
            WantedItemsTab(vm = viewModel, onDismiss = { openArea = null })
        }
        DashboardArea.CASH_IN_OUT -> CashDrawerScreen(viewModel) { openArea = null }
        DashboardArea.WEB_ORDERS -> WebOrdersScreen(viewModel) { openArea = null }
        DashboardArea.OFFERS -> OffersScreen(viewModel) { openArea = null }
        DashboardArea.SHOP_NETWORK -> ShopNetworkDialog(viewModel) { openArea = null }
        DashboardArea.ATTENDANCE -> AttendanceScreen(viewModel) { openArea = null }
        DashboardArea.PURCHASES -> Surface(Modifier.fillMaxSize()) {
            PurchasesTab(vm = viewModel, onDismiss = { openArea = null })
        }
        DashboardArea.TRANSFERS -> BranchTransferDialog(viewModel) { openArea = null }
        DashboardArea.OTHER_ITEMS -> OtherItemsScreen(viewModel) { openArea = null }
        // Labels show in a wide dialog, and the Close button is their only way out apart from
        // dismissing.
        DashboardArea.LABELS -> CrossPlatformDialog(
            onDismissRequest = { openArea = null },
            wide = true,
            content = { LabelsTab(viewModel, uiState) },
            dismissButton = { androidx.compose.material3.TextButton(onClick = { openArea = null }) { Text(tr("Close", "إغلاق", "বন্ধ")) } },
        )
        else -> Unit
    }
}

/** One tool of the top bar: icon with its count, label underneath unless the layout is compact. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TopToolButton(tool: TopTool, compact: Boolean) {
    // The tooltip carries the label, which is the only text shown for a tool in the compact
    // layout.
    TooltipBox(
        positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
        tooltip = { PlainTooltip { Text(tool.label) } },
        state = rememberTooltipState(),
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.padding(horizontal = 2.dp)) {
            IconButton(onClick = tool.onClick, enabled = tool.enabled) {
                // A disabled tool's background is dimmed to 40% alpha.
                Box(
                    Modifier.size(34.dp).background(if (tool.enabled) tool.bg else tool.bg.copy(alpha = 0.4f), RoundedCornerShape(9.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    // A badged icon keeps its full colour. Only an icon without a badge is dimmed
                    // when the tool is disabled.
                    if (tool.badge > 0) {
                        BadgedBox(badge = { Badge { Text("${tool.badge}") } }) { Icon(tool.icon, tool.label, tint = tool.fg) }
                    } else {
                        Icon(tool.icon, tool.label, tint = if (tool.enabled) tool.fg else tool.fg.copy(alpha = 0.4f))
                    }
                }
            }
            // The label under the icon is dropped in the compact layout.
            if (!compact) Text(tool.label, fontSize = 10.sp, maxLines = 1)
        }
    }
}

/** An on/off tool of the top bar. */
@Composable
private fun TopToolSwitchRow(tool: TopToolSwitch) {
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(horizontal = 4.dp)) {
        Icon(tool.icon, tool.label, modifier = Modifier.size(18.dp))
        // The switch only reports the new value through onChange. The caller stores it, and the
        // next composition shows it.
        Switch(checked = tool.on, onCheckedChange = tool.onChange, modifier = Modifier.padding(start = 4.dp))
    }
}
