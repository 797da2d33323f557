/*
 * Turns timestamps into business-day bounds and report periods into millisecond ranges. startOfDay
 * wraps calendarMidnight in the BusinessDay offset, and endOfDay builds on startOfDay.
 * reportPeriodRange picks a start for each period and leaves the end open at Long.MAX_VALUE,
 * except for CUSTOM.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velrovel.souqpulse.domain.model.Branch
import com.velrovel.souqpulse.domain.model.CartItem
import com.velrovel.souqpulse.domain.model.Customer
import com.velrovel.souqpulse.domain.model.DueBook
import com.velrovel.souqpulse.domain.model.DueReminders
import com.velrovel.souqpulse.domain.model.Product
import com.velrovel.souqpulse.domain.model.ProductInput
import com.velrovel.souqpulse.domain.model.Purchase
import com.velrovel.souqpulse.domain.model.PurchaseLine
import com.velrovel.souqpulse.domain.model.Quotation
import com.velrovel.souqpulse.domain.model.RepairJob
import com.velrovel.souqpulse.domain.model.Returns
import com.velrovel.souqpulse.domain.model.StaffUser
import com.velrovel.souqpulse.domain.model.Supplier
import com.velrovel.souqpulse.domain.model.SupplierBook
import com.velrovel.souqpulse.domain.model.SupplierPayment
import com.velrovel.souqpulse.domain.model.SupplierReturn
import com.velrovel.souqpulse.domain.model.Transaction
import com.velrovel.souqpulse.domain.model.UsedPay
import com.velrovel.souqpulse.domain.repository.PosRepository
import com.velrovel.souqpulse.utils.AppStrings
import com.velrovel.souqpulse.utils.Attendance
import com.velrovel.souqpulse.utils.AuthManager
import com.velrovel.souqpulse.utils.BarcodeGenerator
import com.velrovel.souqpulse.utils.CategoryStore
import com.velrovel.souqpulse.utils.CurrencyUtils
import com.velrovel.souqpulse.utils.CustomerPoleDisplay
import com.velrovel.souqpulse.utils.DueReminderCard
import com.velrovel.souqpulse.utils.EscPosHardwarePrinter
import com.velrovel.souqpulse.utils.ExchangeStore
import com.velrovel.souqpulse.utils.FirebaseSyncManager
import com.velrovel.souqpulse.utils.HeldBill
import com.velrovel.souqpulse.utils.HeldLine
import com.velrovel.souqpulse.utils.InvoicePdf
import com.velrovel.souqpulse.utils.InvoiceScan
import com.velrovel.souqpulse.utils.LabelBatch
import com.velrovel.souqpulse.utils.LabelContent
import com.velrovel.souqpulse.utils.StockUpdateStore
import com.velrovel.souqpulse.utils.LabelOptions
import com.velrovel.souqpulse.utils.PackageFeatures
import com.velrovel.souqpulse.utils.PurchaseStore
import com.velrovel.souqpulse.utils.ReceiptData
import com.velrovel.souqpulse.utils.ReceiptPdf
import com.velrovel.souqpulse.utils.RenewPay
import com.velrovel.souqpulse.utils.ServiceJobStore
import com.velrovel.souqpulse.utils.SettingsStore
import com.velrovel.souqpulse.utils.ShopNetwork
import com.velrovel.souqpulse.utils.ShopSync
import com.velrovel.souqpulse.utils.LanAuto
import com.velrovel.souqpulse.utils.LanHub
import com.velrovel.souqpulse.utils.SubscriptionGuard
import com.velrovel.souqpulse.utils.WebSyncManager
import com.velrovel.souqpulse.utils.WhatsAppSender
import com.velrovel.souqpulse.utils.supportAsk
import com.velrovel.souqpulse.utils.supportSend
import com.velrovel.souqpulse.utils.tr
import java.awt.Desktop
import java.io.File
import java.io.IOException
import java.time.LocalDate
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

import kotlin.Pair

/**
 * Gives the start of the local calendar day that contains millis by clearing every field below the
 * day. For example, 14:37:05.120 becomes 00:00:00.000 of the same date. startOfDay builds on this,
 * and so do endOfDay and reportPeriodRange through it.
 */
fun calendarMidnight(millis: Long): Long {
    // Calendar.getInstance uses the device's default time zone, so midnight here is local
    // midnight.
    val cal = Calendar.getInstance()
    // The instant is set before the fields are cleared, so the year, month and day that are kept
    // come from millis and not from the current time.
    cal.timeInMillis = millis
    // HOUR_OF_DAY is the 24-hour field, so setting it to 0 also sets the AM/PM part. Setting the
    // 12-hour HOUR field to 0 would give noon for an afternoon time.
    cal.set(Calendar.HOUR_OF_DAY, 0)
    cal.set(Calendar.MINUTE, 0)
    cal.set(Calendar.SECOND, 0)
    cal.set(Calendar.MILLISECOND, 0)
    return cal.timeInMillis
}

// The business day starts at the configured offset: shift back by the offset, take that calendar
// midnight, then shift forward again. An offset of 0 gives plain midnight.
fun startOfDay(millis: Long): Long {
    // Example with a 6-hour offset: 03:00 minus 6 h is 21:00 on the previous date, whose midnight
    // plus 6 h is 06:00 on the previous date. So a sale at 03:00 counts toward the previous
    // business day.
    val off = BusinessDay.offsetMs
    return calendarMidnight(millis - off) + off
}

/**
 * Because it starts from startOfDay, every millis inside one business day gives the same end
 * value.
 */
fun endOfDay(millis: Long): Long {
    // Adds a fixed 24 hours minus 1 ms, so the result is the last millisecond before the next day
    // start. For example, a 06:00 start ends at 05:59:59.999 the next day.
    return startOfDay(millis) + 24L * 60 * 60 * 1000 - 1
}

/**
 * Returns a (start, end) pair in epoch milliseconds. The clock is read once, so every period that
 * measures back from now uses the same instant.
 */
fun reportPeriodRange(period: SalesReportPeriod, custom: Pair<Long, Long>): Pair<Long, Long> {
    val now = System.currentTimeMillis()
    return when (period) {
        // The end is left open, so sales stamped later in the current business day still fall
        // inside the range.
        SalesReportPeriod.TODAY -> startOfDay(now) to Long.MAX_VALUE
        // With a close time set, the last 3 business days (today + last 2) start at the shifted
        // day start; otherwise this is a plain 72-hour window.
        SalesReportPeriod.DAYS_3 -> (if (BusinessDay.closeMinutes > 0)
            startOfDay(now) - 2L * 24L * 60 * 60 * 1000
        else now - 3L * 24L * 60 * 60 * 1000) to Long.MAX_VALUE
        // Month and year are rolling windows of 30 and 365 days back from now, not calendar
        // boundaries.
        SalesReportPeriod.MONTH_1 -> now - 30L * 24 * 60 * 60 * 1000 to Long.MAX_VALUE
        SalesReportPeriod.YEAR_1 -> now - 365L * 24 * 60 * 60 * 1000 to Long.MAX_VALUE
        // Epoch zero as the start means every non-negative timestamp falls inside the range.
        SalesReportPeriod.ALL_TIME -> 0L to Long.MAX_VALUE
        // The caller's range is returned unchanged.
        SalesReportPeriod.CUSTOM -> custom
    }
}

/**
 * The point-of-sale screen model. It holds the raw state flows, builds [uiState] from them through
 * [SpecialCombine] and [combinePosUiState], and runs the actions the screens call, mostly by
 * launching the PosViewModel extensions beside this file. Settings come from [SettingsStore] and
 * are saved by [updateSettings]; notices and finished payments go out as flows the UI collects.
 */
class PosViewModel(val repository: PosRepository) : ViewModel() {

    /** An exchange being rung up: the original sale, its return bill, what came back and the credit. */
    data class ExchangeCtx(
        val originalId: Long,
        val returnTxId: Long,
        val returnedItems: List<CartItem>,
        val credit: Double,
        val reason: String,
    )

    // ── Settings ────────────────────────────────────────────────────────
    private val settingsStore = SettingsStore()
    /**
     * Loaded once when the model is built, with a default PosSettings passed to load. Within this
     * class it is replaced only through updateSettings, which saves to the store before
     * publishing. It is internal so the package's extensions can read the current value.
     */
    internal val _settings = MutableStateFlow(settingsStore.load(PosSettings()))
    val settings: StateFlow<PosSettings> = _settings.asStateFlow()

    // ── Notices and payments for the UI ─────────────────────────────────
    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 64)
    /** User notices; the UI shows each one (SnackbarMessageCollector). */
    val messages: SharedFlow<String> = _messages.asSharedFlow()
    /**
     * extraBufferCapacity lets checkout's emit return at once while at most 16 events are waiting
     * for a slow collector. With no collector and no replay, an emitted payment event is not kept.
     */
    private val _paymentEvents = MutableSharedFlow<Pair<String, ReceiptData>>(extraBufferCapacity = 16)
    /** (payment method, receipt) of every finished sale (PosPaymentCollector). */
    val paymentEvents: SharedFlow<Pair<String, ReceiptData>> = _paymentEvents.asSharedFlow()

    // ── Sources of the UI state, in the combiner's order ────────────────
    internal val _selectedCustomer = MutableStateFlow<Customer?>(null)
    /**
     * Reset to 0 by selectCustomer, checkout and holdBill, and restored from the held bill by
     * resumeHeldBill.
     */
    internal val _pointsRedeemed = MutableStateFlow(0)
    /**
     * Null means no bill discount. It is paired with the redeemed points before it reaches the
     * combiner, so the two arrive as one element.
     */
    private val _billDiscount = MutableStateFlow<BillDiscount?>(null)
    /**
     * A blank query makes the products element the full catalog; anything else runs searchProducts
     * with the trimmed text.
     */
    private val _searchQuery = MutableStateFlow("")
    /**
     * Set when a sale completes in checkout, so the UI can show the most recent receipt.
     */
    private val _lastReceipt = MutableStateFlow<ReceiptData?>(null)
    /**
     * A non-null value asks the UI to open the quick-add form for that barcode; showQuickAdd(null)
     * closes it.
     */
    private val _quickAddBarcode = MutableStateFlow<String?>(null)
    /**
     * Shared eagerly from construction with an empty list until the repository's first emission.
     * findProductByBarcode and dueStatementPdf read .value directly, so they see only the sales
     * loaded by then.
     */
    internal val _transactions: StateFlow<List<Transaction>> =
        repository.getAllTransactions().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    /**
     * Starts at TODAY. setCustomReportRange switches it to CUSTOM after storing the range.
     */
    internal val _salesReportPeriod = MutableStateFlow(SalesReportPeriod.TODAY)
    /**
     * The default spans every timestamp. reportPeriodRange returns this pair unchanged only for
     * the CUSTOM period.
     */
    private val _customRange = MutableStateFlow(0L to Long.MAX_VALUE)
    /**
     * Checkout's re-entry guard. It is set before the checkout coroutine starts and cleared in its
     * finally block.
     */
    private val _isCheckoutInProgress = MutableStateFlow(false)
    /**
     * Starts at 0 and is the branch that checkout records, that receives purchases with no branch
     * of their own, and that barcode lookups search.
     */
    internal val _activeBranchId = MutableStateFlow(0L)
    val activeBranchId: StateFlow<Long> = _activeBranchId.asStateFlow()
    /**
     * Null until setReportBranchFilter stores a branch id.
     */
    private val _reportBranchFilter = MutableStateFlow<Long?>(null)
    internal val _activeStaffUser = MutableStateFlow<StaffUser?>(null)
    /**
     * Filled once in init from AuthManager. shopAt searches this list for the branch's shop
     * header.
     */
    internal val _branches = MutableStateFlow<List<Branch>>(emptyList())
    /**
     * Null at first, then the cached subscription, then the panel's answer, in init's order.
     */
    private val _subscription = MutableStateFlow<SubscriptionGuard.Info?>(null)
    /** The shop's subscription as last received (or cached); null when none is known. */
    val subscription: StateFlow<SubscriptionGuard.Info?> = _subscription.asStateFlow()
    /**
     * Null until setReportCashierFilter stores a cashier name.
     */
    private val _reportCashierFilter = MutableStateFlow<String?>(null)

    /**
     * Nineteen sources feed SpecialCombine in a fixed array. The combiner reads each element by
     * its place, so adding, removing or reordering an entry means changing the combiner as well.
     * The products element reruns the search each time the catalog or the query changes. flowOn
     * moves the combining off the caller's thread. The eager stateIn with PosUiState() makes
     * .value readable before anything emits, which checkout and other actions rely on.
     */
    internal val _uiState: StateFlow<PosUiState> = SpecialCombine(
        arrayOf<Flow<Any?>>(
            repository.getActiveCartItems(),
            _selectedCustomer,
            combine(_pointsRedeemed, _billDiscount) { p, d -> BillDiscountPairing()(p, d) },
            repository.getAllCustomers(),
            combine(repository.getAllProducts(), _searchQuery) { all, q ->
                if (q.isBlank()) all else repository.searchProducts(q.trim())
            },
            _searchQuery,
            _lastReceipt,
            _settings,
            _quickAddBarcode,
            _transactions,
            combine(_salesReportPeriod, _customRange) { p, r -> SalesReportPeriodPairing()(p, r) },
            _isCheckoutInProgress,
            _activeBranchId,
            _reportBranchFilter,
            _activeStaffUser,
            _branches,
            _subscription,
            SpecialMap(repository.getBranchStock()),
            _reportCashierFilter,
        )
    ).flowOn(Dispatchers.Default).stateIn(viewModelScope, SharingStarted.Eagerly, PosUiState())
    /**
     * Exposes the same flow without letting callers outside the package depend on the internal
     * name.
     */
    val uiState: StateFlow<PosUiState> get() = _uiState

    // ── Other state ─────────────────────────────────────────────────────
    internal val _duePayments =
        repository.getDuePayments().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    /** Outstanding due balance per customer id, opening balances included. */
    val dues: StateFlow<Map<Long, Double>> = combine(_transactions, _duePayments) { txs, ps ->
        customerDues(txs, ps.filterNot { DueBook.isOpening(it) }, ps.filter { DueBook.isOpening(it) })
    }.flowOn(Dispatchers.Default).stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())
    /**
     * Loaded in init on the IO dispatcher; it stays empty until that load finishes.
     */
    internal val _serviceJobs = MutableStateFlow<List<RepairJob>>(emptyList())
    /**
     * Replaced with a fresh reloadHeldBills result after each hold, resume or delete, so the list
     * follows what is stored.
     */
    private val _heldBills = MutableStateFlow<List<HeldBill>>(emptyList())
    /** Bills put on hold, oldest first. */
    val heldBills: StateFlow<List<HeldBill>> = _heldBills.asStateFlow()
    /**
     * checkout reads it before launching and clears it after a sale succeeds. A held bill stores
     * null as 0L, and resumeHeldBill turns 0 back into null.
     */
    private val _manualSaleTime = MutableStateFlow<Long?>(null)
    /** A past time chosen for the next sale, or null to stamp it now. */
    val manualSaleTime: StateFlow<Long?> = _manualSaleTime.asStateFlow()
    /**
     * Set by findProductByBarcode when a scanned code parses as an invoice of a loaded sale, and
     * cleared by dismissScannedInvoice.
     */
    private val _scannedInvoice = MutableStateFlow<Transaction?>(null)
    /** A past sale found by scanning its invoice code, until dismissed. */
    val scannedInvoice: StateFlow<Transaction?> = _scannedInvoice.asStateFlow()

    /** The signed-in staff member; null before sign-in. */
    var activeStaffUser: StaffUser?
        get() = _activeStaffUser.value
        set(value) { _activeStaffUser.value = value }

    /**
     * checkout captures it once before launching. When it is non-null, the new sale is linked as
     * the replacement side of that exchange.
     */
    internal var pendingExchange: ExchangeCtx? = null
    /**
     * syncWithPanel reads isLocked to skip a push while the mutex is held, unless force is set.
     */
    internal val panelSyncMutex = Mutex()
    /**
     * CONFLATED keeps at most one pending wake, so several trySend calls between loop passes cause
     * just one early sync. trySend never suspends the sender.
     */
    internal val shopSyncWake = Channel<Unit>(Channel.CONFLATED)
    internal var lastDuesJson: String? = null
    internal var lastOffersJson: String? = null
    internal var lastRentJson: String? = null
    internal var lastServiceJson: String? = null
    internal var lastSuppliersJson: String? = null
    /**
     * Holds the delayed catalog push so triggerAutoCatalogSync can cancel it when another change
     * arrives first.
     */
    private var catalogSyncJob: Job? = null

    init {
        // These loads run one after another on IO, so the cached subscription is published before
        // the refresh starts.
        viewModelScope.launch(Dispatchers.IO) {
            _branches.value = AuthManager.getBranches()
            _serviceJobs.value = loadServiceJobs()
            _heldBills.value = loadHeldBills()
            // The cached value gives the UI the last known subscription before the network answer
            // at the next step replaces it.
            _subscription.value = SubscriptionGuard.cached(storeUid())
            // recheckSubscription returns at once for default_store; otherwise it launches its own
            // coroutine, so this step does not wait for the panel.
            recheckSubscription()
        }
        // A StateFlow hands its current value to a new collector first, so each sink runs once at
        // startup and then on every change that differs from the last.
        viewModelScope.launch { _settings.collect(ExpenseTypesSink) }
        viewModelScope.launch { _settings.collect(SettingsPrintSink) }
        // A new toggle is built for each subscription value, including the first null.
        viewModelScope.launch { _subscription.collect { GposPanelToggle()(it) } }
        viewModelScope.launch(Dispatchers.IO) {
            // The helper is created once, outside the combine, so the same instance handles every
            // combined value.
            val triple = CustomerDuesSettingsTriple()
            // The payments flow is a fourth input, so a change in due payments alone also reruns
            // the push. collectLatest cancels a push still in progress when newer values arrive,
            // so only the latest set is pushed to the end.
            combine(repository.getAllCustomers(), dues, _settings, _duePayments) { cs, d, s, ps -> triple(cs, d, s, ps) }
                .collectLatest { (cs, d, s) ->
                    if (cloudSyncOn(s)) syncDuesToPanel(cs, storeUid(), s, panelUrl(s), d)
                }
        }
        // Panel pushes, paired phones, remote changes, attendance and the LAN role, once a minute.
        viewModelScope.launch(Dispatchers.IO) {
            // isActive turns false when viewModelScope is cancelled, which ends the loop after the
            // current pass.
            while (isActive) {
                // Settings and uid are read fresh on each pass, so a change takes effect within a
                // minute without restarting the loop.
                val s = _settings.value
                val uid = storeUid()
                // default_store is storeUid's fallback when no account uid is set; all panel work
                // is skipped then.
                if (cloudSyncOn(s) && uid != "default_store") {
                    syncOffersToPanel(uid, s)
                    syncRentToPanel(0L, uid, s)
                    syncServiceJobsToPanel(uid, s)
                    syncSuppliersToPanel(uid, s)
                    // Each of these calls sits in its own runCatching, so a failure is dropped and
                    // the later steps of the pass still run.
                    runCatching { PhoneDeviceRefresh(this@PosViewModel, s, uid)() }
                    runCatching { pollRemoteChanges(uid, s) }
                }
                // Attendance runs whether or not cloud sync is on.
                if (s.attendanceOn) runCatching { attendanceCycleResult(s, this@PosViewModel) }
                // The LAN step runs on every pass and is told whether a real store uid exists.
                runCatching { LanAutoStep(uid != "default_store", uid, s)() }
                // delay is also a cancellation point, so a cancelled scope leaves the loop here.
                delay(60_000)
            }
        }
        // Shop data sync with the panel or the LAN hub; a wake runs it at once.
        viewModelScope.launch(Dispatchers.IO) {
            while (isActive) {
                val s = _settings.value
                val cfg = shopSyncConfig(s)
                // Sync runs only for a real store and only when a LAN hub resolved in the config
                // or cloud sync is on.
                if (storeUid() != "default_store" && (cfg.lan || cloudSyncOn(s))) {
                    // A failed sync is printed and the loop goes on, so one bad round does not
                    // stop later ones.
                    runCatching { ShopSync.sync(cfg) }.onFailure { it.printStackTrace() }
                }
                // Waits up to 60 seconds for a wake. Either a wake or the timeout's null result
                // starts the next pass, and the null is ignored.
                withTimeoutOrNull(60_000) { ShopSyncWaiter(this@PosViewModel)() }
            }
        }
    }

    // ── Core ────────────────────────────────────────────────────────────
    /** The string for the current language. */
    fun t(en: String, ar: String, bn: String): String = tr(_settings.value.language, en, ar, bn)

    fun notify(message: String) {
        // tryEmit never suspends, so this can be called from any coroutine or thread. When the
        // 64-slot buffer is full it returns false and the message is dropped. With no collector
        // and no replay, the message is not kept.
        _messages.tryEmit(message)
    }

    /** Opens a saved file in the desktop's viewer, off the UI thread. */
    fun openFile(file: File) {
        // Runs on IO because Desktop.open can block while the system viewer starts.
        viewModelScope.launch(Dispatchers.IO) {
            // A failure to open, such as no associated viewer, is reported with the file's full
            // path so the user can find the file by hand.
            runCatching { Desktop.getDesktop().open(file) }.onFailure {
                notify(t("Could not open the file", "تعذّر فتح الملف", "ফাইল খোলা যায়নি") + ": " + file.absolutePath)
            }
        }
    }

    /**
     * The signed-in staff member's name when it is non-blank, otherwise the cashier name from
     * settings. Sales, returns, payouts and stock logs record this name.
     */
    internal fun staffName(): String =
        _activeStaffUser.value?.name?.takeIf { it.isNotBlank() } ?: _settings.value.cashierName

    // ── Settings, identity, panel ───────────────────────────────────────
    /** Saves new settings, keeping the values of flags the package hides. */
    fun updateSettings(settings: PosSettings) {
        // keepHidden gets the new settings, the current settings and the subscription. Only its
        // result is saved and published.
        val next = PackageFeatures.keepHidden(settings, _settings.value, _subscription.value)
        // Saved before the flow is updated, so collectors that react to the change see settings
        // that are already on disk.
        settingsStore.save(next)
        _settings.value = next
        // syncWithPanel does nothing when cloud sync is off in the new settings.
        syncWithPanel()
    }

    /** Asks the panel for the shop's subscription again (the cached one stays when it cannot answer). */
    fun recheckSubscription() {
        // The uid and settings are read on the caller's thread before launching, so the refresh
        // uses the values current at the call.
        val uid = storeUid()
        if (uid == "default_store") return
        val s = _settings.value
        viewModelScope.launch(Dispatchers.IO) {
            // The refresh result replaces the flow's value and is collected in init by the panel
            // toggle.
            _subscription.value = SubscriptionGuard.refresh(panelUrl(s), s.cPanelSecretKey, uid, uid)
        }
    }

    /**
     * The configured URL, trimmed, or a fixed default when the setting is blank.
     */
    fun panelUrl(settings: PosSettings): String =
        settings.cPanelServerUrl.trim().ifBlank { "https://panel.example/api.php" }

    /**
     * Other methods compare against this fallback to skip network work when no account uid is set.
     */
    fun storeUid(): String = AuthManager.storeUid().ifBlank { "default_store" }

    fun cloudSyncOn(settings: PosSettings): Boolean = settings.enableWebSync

    /** The settings with the branch's shop header laid over the store's. */
    fun shopAt(branchId: Long = _activeBranchId.value): PosSettings {
        val s = _settings.value
        // An id that matches no branch, such as a branch list that has not loaded yet, returns the
        // store settings unchanged.
        val b = _branches.value.firstOrNull { it.id == branchId } ?: return s
        // Each blank branch field keeps the store's value. For example, a branch with a shop name
        // but a blank phone changes the name and keeps the store phone.
        return s.copy(
            storeNameEn = b.shopName.ifBlank { s.storeNameEn },
            storeNameAr = b.shopNameAr.ifBlank { s.storeNameAr },
            branchLocation = b.location.ifBlank { s.branchLocation },
            storePhoneNumber = b.phone.ifBlank { s.storePhoneNumber },
            storeCrNumber = b.crNumber.ifBlank { s.storeCrNumber },
            storeVatin = b.vatin.ifBlank { s.storeVatin },
        )
    }

    fun baseReceipt(settings: PosSettings): ReceiptData = ReceiptData.fromSettings(settings)

    /** Package keys of the modules switched off in these settings. */
    fun featuresOff(settings: PosSettings): List<String>? = listOf(
        PackageFeatures.DUE_BOOK to settings.featureDueBook,
        PackageFeatures.WHATSAPP to settings.whatsappEnabled,
        PackageFeatures.LABELS to settings.featureLabels,
        PackageFeatures.PURCHASES to settings.featurePurchases,
        PackageFeatures.QUOTATION to settings.featureQuotation,
        PackageFeatures.SERVICE to settings.featureService,
        PackageFeatures.USED_BUY to settings.featureUsedBuy,
        PackageFeatures.RENT_SHOP to settings.featureRentShop,
        PackageFeatures.CUSTOMER_SCREEN to settings.featureCustomerScreen,
        PackageFeatures.OFFERS to settings.featureOffers,
    ).filterNot { it.second }.map { it.first }

    /** The service type and accessory chips, one per line; null when both are empty. */
    fun serviceChips(settings: PosSettings): Pair<List<String>, List<String>>? {
        // Splits on line breaks, trims each line and drops the empty ones. For example,
        // "Screen\n\n Battery " gives [Screen, Battery].
        fun chips(text: String) = text.lines().map { it.trim() }.filter { it.isNotEmpty() }
        val types = chips(settings.serviceTypeChips)
        val received = chips(settings.serviceAccessoryChips)
        // The pair is returned when either list has entries, so one side may be empty.
        return if (types.isEmpty() && received.isEmpty()) null else types to received
    }

    // ── Cart and checkout ───────────────────────────────────────────────
    fun updateQuantity(cartItemId: Long, quantity: Int) {
        // The change is handed to the repository. The cart row reaches uiState through
        // getActiveCartItems, not through this method.
        viewModelScope.launch { repository.updateCartItemQuantity(cartItemId, quantity) }
    }

    fun clearCart() {
        viewModelScope.launch { repository.clearCart() }
    }

    fun setBillDiscount(discount: BillDiscount?) {
        _billDiscount.value = discount
    }

    fun setManualSaleTime(millis: Long?) {
        _manualSaleTime.value = millis
    }

    /** Looks a code up at the active branch; an invoice code shows that sale instead. */
    suspend fun findProductByBarcode(barcode: String): Product? {
        // The code is trimmed so spaces or line endings left by a scanner do not block a match.
        val code = barcode.trim()
        // A product at the active branch wins, so an invoice code is tried only when no product
        // has that barcode there.
        repository.getProductByBarcodeAt(code, _activeBranchId.value)?.let { return it }
        // Only the id from the parsed code is used, and the sale is looked up in the loaded
        // transactions. A sale missing from that list shows nothing.
        InvoiceScan.parse(code)?.let { (id, _) ->
            _transactions.value.firstOrNull { it.id == id }?.let { _scannedInvoice.value = it }
        }
        // Null is returned both for an unknown code and for an invoice, so callers treat neither
        // as a product.
        return null
    }

    /** Opens (or with null closes) the quick-add form for an unknown scanned [barcode]. */
    fun showQuickAdd(barcode: String?) {
        _quickAddBarcode.value = barcode
    }

    fun dismissScannedInvoice() {
        _scannedInvoice.value = null
    }

    /** Rings up the cart as it stands in [uiState]. */
    fun checkout(paymentMethod: String, printReceipt: Boolean = false, tenderedAmount: Double = 0.0) {
        // The guard is checked and set before launching, so a second tap while the first sale is
        // still running returns here.
        if (_isCheckoutInProgress.value) return
        _isCheckoutInProgress.value = true
        // The exchange and the manual time are captured when the sale is tapped, not when the
        // coroutine runs.
        val exchange = pendingExchange
        val saleTime = _manualSaleTime.value
        viewModelScope.launch {
            try {
                // Every total comes from this one snapshot, so the stored sale, the e-invoice
                // document and the receipt agree even if the cart changes meanwhile.
                val state = _uiState.value
                val s = _settings.value
                val customer = state.selectedCustomer
                val cashier = staffName()
                // Returns the new transaction id that the later steps use. Without a chosen past
                // time, 0L is passed as the timestamp.
                val txId = withContext(Dispatchers.IO) {
                    repository.checkout(
                        subtotal = state.subtotal,
                        vatAmount = state.vatAmount,
                        totalAmount = state.totalAmount,
                        paymentMethod = paymentMethod,
                        customerId = customer?.id,
                        pointsRedeemed = state.pointsRedeemed,
                        pointsEarned = state.pointsEarned,
                        cartItems = state.cartItems,
                        discountAmount = state.discountAmount,
                        tenderedAmount = tenderedAmount,
                        changeDue = (tenderedAmount - state.totalAmount).coerceAtLeast(0.0),
                        cashierName = cashier,
                        branchId = state.activeBranchId,
                        timestampMillis = saleTime ?: 0L,
                        stockBranchId = state.stockBranchId,
                    )
                }
                // The e-invoice document is built from the same snapshot lines, discount and VAT
                // as the stored sale.
                withContext(Dispatchers.IO) { queueFawtara(fawtaraDoc(txId, state.cartItems, state.discountAmount, state.vatAmount, customer?.name)) }
                withContext(Dispatchers.IO) { putQuickSale(txId, quickSaleCosts(state.cartItems)) }
                // The receipt shows the manual sale time when one was chosen, otherwise the
                // current time. Change due is floored at zero: tendering 10 on a 7.5 total gives
                // 2.5, while the default 0 tendered gives 0 instead of -7.5.
                var receipt = baseReceipt(s).copy(
                    cashierName = cashier,
                    dateTime = CurrencyUtils.formatTimestamp(saleTime ?: System.currentTimeMillis()),
                    items = state.cartItems,
                    subtotal = state.subtotal,
                    vatAmount = state.vatAmount,
                    totalAmount = state.totalAmount,
                    paymentMethod = paymentMethod,
                    customerName = customer?.name,
                    customerPhone = customer?.phone,
                    pointsRedeemed = state.pointsRedeemed,
                    discountAmount = state.discountAmount,
                    pointsEarned = state.pointsEarned,
                    transactionId = txId,
                    tenderedAmount = tenderedAmount,
                    changeDue = (tenderedAmount - state.totalAmount).coerceAtLeast(0.0),
                    dueBalance = if (paymentMethod == DueBook.METHOD) state.totalAmount else 0.0,
                )
                // The link records the original sale, its return bill and this new sale, so the
                // exchange can be traced from any of the three.
                if (exchange != null) {
                    withContext(Dispatchers.IO) {
                        ExchangeStore.add(ExchangeStore.Link(exchange.originalId, exchange.returnTxId, txId,
                            System.currentTimeMillis(), cashier, exchange.reason))
                    }
                    // The credit is shown as a negative total; a credit of 12.5 appears as -12.5
                    // beside the new items' total.
                    receipt = receipt.copy(exchangeFor = exchange.originalId, exchangeReturned = exchange.returnedItems,
                        exchangeReturnedTotal = -exchange.credit, exchangeNew = state.cartItems,
                        exchangeNewTotal = state.totalAmount)
                }
                // The customer, points, discount and manual time are reset only after the sale is
                // stored. On failure they keep their values, so the cashier can try again.
                _lastReceipt.value = receipt
                _manualSaleTime.value = null
                _selectedCustomer.value = null
                _pointsRedeemed.value = 0
                _billDiscount.value = null
                // The event carries the same receipt as _lastReceipt, paired with the payment
                // method.
                _paymentEvents.emit(paymentMethod to receipt)
                // Prints when the caller asks or auto-print is on. The cash drawer opens only for
                // CASH payments.
                if (printReceipt || s.autoPrintReceipt) {
                    viewModelScope.launch(Dispatchers.IO) {
                        // A thrown printer error becomes false with its message, so both kinds of
                        // failure reach the same notice.
                        val (ok, msg) = runCatching {
                            EscPosHardwarePrinter.printReceipt(receipt, s, openCashDrawer = paymentMethod == "CASH")
                        }.getOrElse { false to (it.message ?: "") }
                        if (!ok) notify("${t("Printer", "الطابعة", "প্রিন্টার")}: $msg")
                    }
                }
                // The pole display runs in its own coroutine, so a slow display does not hold up
                // the steps that follow.
                viewModelScope.launch(Dispatchers.IO) {
                    runCatching { CustomerPoleDisplay.showThankYou(s, state.totalAmount) }
                    updatePoleDisplay(5_000)
                }
                // The catalog push waits for quiet, and trySend on the conflated channel starts
                // the shop sync loop's next pass without waiting out its minute.
                triggerAutoCatalogSync()
                orderPhotosAfterSale(s, txId.toString())
                shopSyncWake.trySend(Unit)
            } catch (e: Exception) {
                e.printStackTrace()
                notify(t("Checkout failed", "فشل إتمام البيع", "বিক্রি সম্পন্ন হয়নি") + ": " + e.localizedMessage)
            } finally {
                // Runs on success and failure alike, so a failed sale does not leave checkout
                // locked.
                _isCheckoutInProgress.value = false
            }
        }
    }

    /** Refunds lines of a past sale and hands the return's receipt to [onDone], or null on failure. */
    fun processReturn(
        original: Transaction,
        returned: List<Pair<CartItem, Int>>,
        openDrawer: Boolean,
        reason: String,
        onDone: (ReceiptData?) -> Unit,
    ) {
        viewModelScope.launch {
            try {
                // Lines with a zero or negative quantity are dropped before the refund is worked
                // out and recorded.
                val lines = returned.filter { it.second > 0 }
                val refund = Returns.refundFor(original, lines)
                // The refund goes back the way the sale was paid: due, card and wallet each have
                // their own return method, and every other payment method uses RETURN_METHOD.
                val method = when (original.paymentMethod) {
                    DueBook.METHOD -> Transaction.RETURN_TO_DUE
                    DueBook.CARD -> Transaction.RETURN_CARD
                    DueBook.WALLET -> Transaction.RETURN_WALLET
                    else -> Transaction.RETURN_METHOD
                }
                val s = _settings.value
                val cashier = staffName()
                val id = withContext(Dispatchers.IO) {
                    // The return is recorded at the active branch under the current staff name,
                    // with the refund figures from Returns.refundFor.
                    repository.recordReturn(original, lines, refund.subtotal, refund.vat, refund.total,
                        method, cashier, _activeBranchId.value, reason)
                }
                // The customer comes from the loaded customer list; a sale with no customer, or
                // one no longer listed, prints without a name or phone.
                val customer = _uiState.value.customersList.firstOrNull { it.id == original.customerId }
                // Each refunded line carries the returned quantity rather than the quantity sold.
                val refundedItems = lines.map { (item, qty) -> item.copy(quantity = qty) }
                withContext(Dispatchers.IO) {
                    // The discount given back is the returned lines at full unit price minus the
                    // refund subtotal, floored at zero and rounded to three decimals. For example,
                    // 2 × 5.0 = 10 against a subtotal of 9 gives 1.000.
                    val refundDiscount = CurrencyUtils.round3((lines.sumOf { (item, qty) -> item.unitPrice * qty } - refund.subtotal).coerceAtLeast(0.0))
                    // refOf ties the credit document to the original sale's id.
                    queueFawtara(fawtaraDoc(id, refundedItems, refundDiscount, refund.vat, customer?.name, refOf = original.id))
                }
                val receipt = baseReceipt(s).copy(
                    cashierName = cashier,
                    items = refundedItems,
                    subtotal = refund.subtotal,
                    vatAmount = refund.vat,
                    totalAmount = refund.total,
                    paymentMethod = method,
                    customerName = customer?.name,
                    customerPhone = customer?.phone,
                    transactionId = id,
                    returnOfId = original.id,
                    returnedQty = lines.groupBy { it.first.product.id }.mapValues { (_, v) -> v.sumOf { it.second } },
                )
                // The drawer opens only when asked and only for returns paid back through
                // RETURN_METHOD, meaning returns of sales that were not due, card or wallet.
                if (openDrawer && method == Transaction.RETURN_METHOD) {
                    // A drawer failure is dropped here, so it does not turn a recorded return into
                    // a failed one.
                    withContext(Dispatchers.IO) { runCatching { openCashDrawerFor(s) } }
                }
                onDone(receipt)
            } catch (e: Exception) {
                e.printStackTrace()
                notify(t("Return failed", "فشل الإرجاع", "ফেরত সম্পন্ন হয়নি") + ": " + e.localizedMessage)
                // The callback gets null after the notice, so the caller can close its dialog
                // either way.
                onDone(null)
            }
        }
    }

    /** The receipt of a past sale, for the receipt dialog. */
    suspend fun reprintTransactionReceipt(tx: Transaction): ReceiptData {
        // The customer is looked up in the current list; one who is no longer listed prints
        // without a name or phone.
        val customer = _uiState.value.customersList.firstOrNull { it.id == tx.customerId }
        // All figures and the date come from the stored sale, so a reprint matches the original
        // rather than the current cart.
        return baseReceipt(_settings.value).copy(
            cashierName = tx.cashierName,
            dateTime = tx.timestamp,
            items = tx.items,
            subtotal = tx.subtotal,
            vatAmount = tx.vatAmount,
            totalAmount = tx.totalAmount,
            paymentMethod = tx.paymentMethod,
            customerName = customer?.name,
            customerPhone = customer?.phone,
            pointsRedeemed = tx.pointsRedeemed,
            discountAmount = tx.discountAmount,
            pointsEarned = tx.pointsEarned,
            transactionId = tx.id,
            tenderedAmount = tx.tenderedAmount,
            changeDue = tx.changeDue,
            returnOfId = tx.returnOfId,
        )
    }

    fun openCashDrawerNow() {
        viewModelScope.launch(Dispatchers.IO) {
            // This call takes settings, so it resolves to the settings-taking openCashDrawerNow
            // and not to this method.
            val (ok, msg) = openCashDrawerNow(_settings.value)
            if (!ok) notify("${t("Cash drawer", "درج النقود", "ক্যাশ ড্রয়ার")}: $msg")
        }
    }

    /** Parks the cart as a held bill and empties it. */
    fun holdBill() {
        viewModelScope.launch {
            val state = _uiState.value
            // An empty cart makes no held bill.
            if (state.cartItems.isEmpty()) return@launch
            // The id and creation time both come from the clock at holding time. A null discount
            // is stored as false and 0.0, and a missing manual time as 0L.
            val bill = HeldBill(
                id = System.currentTimeMillis(),
                createdAt = System.currentTimeMillis(),
                customerId = state.selectedCustomer?.id,
                customerName = state.selectedCustomer?.name.orEmpty(),
                pointsRedeemed = _pointsRedeemed.value,
                discountPercent = state.billDiscount?.percent ?: false,
                discountValue = state.billDiscount?.value ?: 0.0,
                manualSaleTime = _manualSaleTime.value ?: 0L,
                lines = state.cartItems.map { HeldLine(it.product.id, it.product.name, it.quantity, it.unitPrice, it.note) },
            )
            // A null from the store means the bill was not saved; the cart and selections are left
            // as they were.
            val saved = withContext(Dispatchers.IO) { holdNowSaved(bill) }
            if (saved == null) {
                notify(t("Could not hold the bill", "تعذّر تعليق الفاتورة", "বিল হোল্ড করা যায়নি"))
                return@launch
            }
            // The cart is cleared only after the bill is stored, so a failed save loses nothing.
            repository.clearCart()
            _selectedCustomer.value = null
            _pointsRedeemed.value = 0
            _billDiscount.value = null
            _manualSaleTime.value = null
            _heldBills.value = withContext(Dispatchers.IO) { reloadHeldBills() }
        }
    }

    /** Puts a held bill's lines, customer and discount back into the cart and drops the hold. */
    fun resumeHeldBill(bill: HeldBill) {
        viewModelScope.launch {
            for (line in bill.lines) {
                // A custom price is kept only when the product no longer exists or the held price
                // differs from the current catalog price by more than 0.0005. For example, catalog
                // 2.000 with held 1.800 keeps 1.8; equal prices pass null so the catalog price
                // applies.
                val price = repository.getProductById(line.productId)?.price
                val custom = line.unitPrice.takeIf { price == null || kotlin.math.abs(it - price) > 0.0005 }
                repository.addToCart(line.productId, line.quantity, custom, mergeSamePrice = custom != null)
            }
            // The cart is read once, after every line has been added, so the notes can find the
            // rows just created.
            val cart = repository.getActiveCartItems().first()
            bill.lines.filter { it.note.isNotBlank() }.forEach { line ->
                cart.lastOrNull { it.product.id == line.productId }?.let { repository.updateCartItemNote(it.id, line.note) }
            }
            // A held customer who is no longer in the loaded list resumes as no customer.
            _selectedCustomer.value = bill.customerId?.let { id -> _uiState.value.customersList.firstOrNull { it.id == id } }
            _pointsRedeemed.value = bill.pointsRedeemed
            // A stored value of 0.0 means no discount, matching how holdBill stores a null
            // discount.
            _billDiscount.value = if (bill.discountValue > 0.0) BillDiscount(bill.discountPercent, bill.discountValue) else null
            _manualSaleTime.value = bill.manualSaleTime.takeIf { it > 0L }
            // The hold is removed only after the cart has been rebuilt.
            withContext(Dispatchers.IO) { this@PosViewModel.removeHeldBill(bill.id) }
            _heldBills.value = withContext(Dispatchers.IO) { reloadHeldBills() }
        }
    }

    /** Drops a held bill without resuming it. */
    fun deleteHeldBill(bill: HeldBill) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) { this@PosViewModel.removeHeldBill(bill.id) }
            _heldBills.value = withContext(Dispatchers.IO) { reloadHeldBills() }
        }
    }

    // ── Customers and dues ──────────────────────────────────────────────
    fun selectCustomer(customer: Customer?) {
        // Redeemed points belong to the customer they were taken from, so any change of customer
        // resets them to 0.
        _selectedCustomer.value = customer
        _pointsRedeemed.value = 0
    }

    fun setRedeemedPoints(points: Int) {
        _pointsRedeemed.value = points
    }

    fun addCustomer(name: String, phone: String, onAdded: (Customer) -> Unit = {}) {
        // The add runs in a coroutine, and onAdded is handed to CustomerAdder along with the
        // model.
        viewModelScope.launch { CustomerAdder(name, phone, this@PosViewModel, onAdded).add() }
    }

    /**
     * Copies the due-payment fields from settings and adds the given due date.
     */
    private fun payInfo(s: PosSettings, dueDate: String) = ReceiptPdf.PayInfo(
        payNumber = s.duePayNumber, payName = s.duePayName, payBank = s.duePayBank,
        payDetails = s.duePayDetails, qrImagePath = s.duePayQrPath, dueDate = dueDate,
    )

    /** The WhatsApp reminder text for what [customer] owes. */
    fun dueReminderText(customer: Customer): String {
        val s = _settings.value
        // A customer with no entry in dues gets 0.0.
        return DueReminders.message(
            s.language, customer.name, dues.value[customer.id] ?: 0.0, s.currencySymbol, customer.dueDate,
            AppStrings.storeName(s.language, s.storeNameEn, s.storeNameAr), s.storePhoneNumber,
            payInfo(s, customer.dueDate),
        )
    }

    /** The reminder card image for a customer. */
    fun dueReminderCard(customerId: Long): File {
        val s = _settings.value
        val c = _uiState.value.customersList.firstOrNull { it.id == customerId }
        // A null from DueReminderCard.create becomes an IOException, so callers must catch it.
        return DueReminderCard.create(baseReceipt(s), c?.name.orEmpty(), dues.value[customerId] ?: 0.0,
            payInfo(s, c?.dueDate.orEmpty())) ?: throw IOException("Could not write the reminder card")
    }

    /** The customer's due statement (bills, payments, returns) as a PDF, or null. */
    suspend fun dueStatementPdf(customerId: Long): File? = withContext(Dispatchers.IO) {
        // An id missing from the loaded customer list gives null and no file.
        val c = _uiState.value.customersList.firstOrNull { it.id == customerId } ?: return@withContext null
        val ps = _duePayments.value
        // Payments are split into opening balances and the rest, the same split that builds dues.
        val entries = DueBook.historyWith(customerId, _transactions.value,
            ps.filterNot { DueBook.isOpening(it) }, ps.filter { DueBook.isOpening(it) })
        val due = dues.value[customerId] ?: 0.0
        // Each history entry becomes a one-unit line named by its time and note. Payments get a
        // negative price, so they read as amounts taken off the balance.
        val lines = entries.map { e ->
            CartItem(product = Product(barcode = "", name = "${e.timestamp}  ${e.note}".trim(),
                price = if (e.isPayment) -e.amount else e.amount), quantity = 1)
        }
        val s = _settings.value
        // Characters that file names cannot hold, and line breaks, become spaces; the name is then
        // trimmed and cut to 40 characters.
        val safe = c.name.replace(Regex("[\\\\/:*?\"<>|\\r\\n]"), " ").trim().take(40)
        val title = t("Statement", "كشف حساب", "হিসাব বিবরণী")
        val base = baseReceipt(s)
        // The statement reuses the invoice layout with VAT off and relabelled headings. The file
        // is named after the customer and today's date.
        InvoicePdf.create(
            base.copy(items = lines, subtotal = due, vatAmount = 0.0, totalAmount = due,
                paymentMethod = DueBook.METHOD, customerName = c.name, customerPhone = c.phone,
                dueBalance = due, enableVat = false, headerNote = title.uppercase(),
                layout = base.layout.copy(labels = base.layout.labels + mapOf("Invoice" to title, "Preview" to "${LocalDate.now()}"))),
            File(InvoicePdf.invoicesFolder(), "Statement $safe ${LocalDate.now()}.pdf"),
        )
    }

    // ── Products and categories ─────────────────────────────────────────
    fun addProduct(input: ProductInput) {
        viewModelScope.launch { addProductsAndNotify(listOf(input)) }
    }

    fun addProducts(inputs: List<ProductInput>) {
        viewModelScope.launch { addProductsAndNotify(inputs) }
    }

    fun updateProduct(id: Long, input: ProductInput) {
        viewModelScope.launch {
            // Validation checks the trimmed barcode. A failure is shown and nothing is saved.
            validateProductInput(input.barcode.trim(), input.name, input.price, input.costPrice, input.stockQuantity)
                ?.let { notify(it); return@launch }
            // The old product is read before the update so the stock log can record the quantity
            // before and after.
            val before = repository.getProductById(id)
            repository.updateProduct(buildNewProduct(input).copy(id = id))
            // A stock change is logged only when the product existed before the edit.
            if (before != null) StockUpdateStore.add(id, input.barcode.trim(), input.name.trim(), before.stockQuantity, input.stockQuantity, "Edited item", staffName())
            triggerAutoCatalogSync()
        }
    }

    fun deleteProduct(id: Long) {
        // The repository delete runs before the catalog push is scheduled.
        viewModelScope.launch { repository.deleteProduct(id); triggerAutoCatalogSync() }
    }

    fun deleteAllProducts() {
        viewModelScope.launch { repository.deleteAllProducts(); triggerAutoCatalogSync() }
    }

    fun searchInventory(query: String) {
        _searchQuery.value = query
    }

    /** An error message for a bad product, or null when it can be saved. */
    fun validateProductInput(barcode: String, name: String, price: Double, costPrice: Double, stockQuantity: Int): String? = when {
        // The checks run in order and only the first failure is reported. For example, a blank
        // barcode with a negative price reports only the barcode.
        barcode.isBlank() -> t("Barcode is required", "الباركود مطلوب", "বারকোড দরকার")
        name.isBlank() -> t("Name is required", "الاسم مطلوب", "নাম দরকার")
        price < 0.0 -> t("Price cannot be negative", "لا يمكن أن يكون السعر سالباً", "দাম ঋণাত্মক হতে পারে না")
        costPrice < 0.0 -> t("Cost cannot be negative", "لا يمكن أن تكون التكلفة سالبة", "খরচ ঋণাত্মক হতে পারে না")
        stockQuantity < 0 -> t("Stock cannot be negative", "لا يمكن أن يكون المخزون سالباً", "স্টক ঋণাত্মক হতে পারে না")
        else -> null
    }

    /**
     * Text is trimmed, prices are rounded to three decimals, a blank category becomes General, and
     * the VAT rate is taken from settings at build time.
     */
    fun buildNewProduct(input: ProductInput): Product = Product(
        barcode = input.barcode.trim(),
        name = input.name.trim(),
        price = CurrencyUtils.round3(input.price),
        category = input.category.ifBlank { "General" },
        stockQuantity = input.stockQuantity,
        costPrice = CurrencyUtils.round3(input.costPrice),
        imageUrl = input.imagePath,
        nameAr = input.nameAr.trim(),
        vatPercent = _settings.value.vatRatePercent,
        mfgDate = input.mfgDate,
        expiryDate = input.expiryDate,
        serialNumber = input.serialNumber,
        branchId = input.branchId,
    )

    /** Prints labels for newly stored items when labels-on-save is on and the printer is there. */
    suspend fun autoPrintItemLabels(inputs: List<ProductInput>) {
        val s = _settings.value
        // Nothing prints for an empty list, when labels-on-save is off, or when the labels module
        // is off.
        if (inputs.isEmpty() || !s.autoLabelOnSave || !s.featureLabels) return
        withContext(Dispatchers.IO) {
            if (!itemLabelPrinterReady(s)) return@withContext
            val store = AppStrings.storeName(s.language, s.storeNameEn, s.storeNameAr)
            val labels = inputs.flatMap { i ->
                List(i.stockQuantity.coerceIn(1, 100)) {
                    LabelContent(i.name.trim(), i.barcode.trim(), CurrencyUtils.formatAmount(i.price, s.currencySymbol), store)
                }
            }
            val (ok, msg) = printLabelBatch(LabelBatch("Items", labels, LabelOptions(s.labelShowPrice, s.labelShowStoreName)), s)
            if (!ok) notify("${t("Label printer", "طابعة الملصقات", "লেবেল প্রিন্টার")}: $msg")
        }
    }

    /** A fresh in-shop barcode that no product uses yet. */
    suspend fun newShopBarcode(): String {
        var code: String
        // A code is generated again until no product uses it, so the result is free at the moment
        // of the check.
        do { code = BarcodeGenerator.generateInStoreEan13() } while (newShopBarcodeProduct(code) != null)
        return code
    }

    suspend fun allProductsForOffers(): List<Product> = repository.getAllProductsList()

    /** Pushes the catalog to the panel a moment after the last change, when cloud sync is on. */
    fun triggerAutoCatalogSync() {
        // Cancelling the pending job and starting a new delay means three saves within 3 seconds
        // cause one push.
        catalogSyncJob?.cancel()
        catalogSyncJob = viewModelScope.launch(Dispatchers.IO) {
            delay(3_000)
            // Settings are read after the delay, so turning cloud sync off during the wait stops
            // the push.
            val s = _settings.value
            if (!cloudSyncOn(s)) return@launch
            runCatching {
                val catalog = repository.getAllProductsList()
                // The catalog and the branch stock go out together; a failure in either push is
                // printed only.
                WebSyncManager.syncCatalog(panelUrl(s), s.cPanelSecretKey, storeUid(), catalog, _uiState.value.branchStock)
                FirebaseSyncManager.syncCatalog(catalog)
            }.onFailure { it.printStackTrace() }
        }
    }

    /**
     * Saves the names in order, an Arabic name keyed by the lowercased name, and the owner sets.
     */
    private fun saveCategories(list: List<Pair<String, String>>, owners: Map<String, Set<Long>>) =
        CategoryStore.saveWithOwners(list.map { it.first }, list.associate { it.first.lowercase() to it.second }, owners)

    fun deleteCategory(name: String) {
        viewModelScope.launch(Dispatchers.IO) {
            // Names are matched in lowercase, so "Drinks" and "drinks" are the same category.
            val key = name.trim().lowercase()
            // The owner set is dropped along with the name. Products that carry the category are
            // not changed.
            saveCategories(CategoryStore.loadAll().filterNot { it.first.lowercase() == key },
                CategoryStore.loadOwnerSets() - key)
        }
    }

    /** Renames a category in the category list and on every product that carries it. */
    fun renameCategory(old: String, new: String) {
        viewModelScope.launch(Dispatchers.IO) {
            val from = old.trim()
            val renamed = new.trim()
            // A blank new name leaves everything unchanged.
            if (renamed.isEmpty()) return@launch
            val owners = CategoryStore.loadOwnerSets()
            saveCategories(
                CategoryStore.loadAll().map { if (it.first.equals(from, true)) renamed to it.second else it },
                owners.mapKeys { (k, _) -> if (k == from.lowercase()) renamed.lowercase() else k },
            )
            // Every product whose category matches the old name, in any case, is saved with the
            // new one.
            repository.getAllProductsList().filter { it.category.equals(from, true) }
                .forEach { repository.updateProduct(it.copy(category = renamed)) }
            triggerAutoCatalogSync()
        }
    }

    fun setCategoryArabic(category: String, arabic: String) {
        viewModelScope.launch(Dispatchers.IO) {
            // A category is matched without regard to case, and only its Arabic name changes.
            saveCategories(
                CategoryStore.loadAll().map { if (it.first.equals(category.trim(), true)) it.first to arabic.trim() else it },
                CategoryStore.loadOwnerSets(),
            )
        }
    }

    // ── Reports ─────────────────────────────────────────────────────────
    fun setSalesReportPeriod(period: SalesReportPeriod) {
        _salesReportPeriod.value = period
    }

    /** [start] and [end] are the midnights of the first and last calendar day; the range covers both business days whole. */
    fun setCustomReportRange(start: Long, end: Long) {
        // Both ends are shifted by the business-day offset, and the end is pushed to the last
        // millisecond of its business day. With a 6-hour offset, the range runs from 06:00 on the
        // first day to 05:59:59.999 on the day after the last.
        _customRange.value = (start + BusinessDay.offsetMs) to (end + BusinessDay.offsetMs + 24L * 60 * 60 * 1000 - 1)
        _salesReportPeriod.value = SalesReportPeriod.CUSTOM
    }

    fun setReportBranchFilter(branchId: Long?) {
        _reportBranchFilter.value = branchId
    }

    fun setReportCashierFilter(cashierName: String?) {
        _reportCashierFilter.value = cashierName
    }

    /**
     * Works out branch transfers from the given state rather than from the current uiState.
     */
    fun loadBranchTransfers(state: PosUiState) = branchTransfersInPeriod(state)

    // ── Purchases and suppliers ─────────────────────────────────────────
    /** Receives the purchase lines into stock and returns them with their product ids. */
    private suspend fun receiveLines(lines: List<PurchaseLine>, branchId: Long): List<PurchaseLine> = lines.map { line ->
        val barcode = line.barcode.trim()
        // A known product id wins. Otherwise a non-blank barcode is looked up at the receiving
        // branch, and a line with neither becomes a new product.
        val found = if (line.productId > 0) repository.getProductById(line.productId)
            else barcode.takeIf { it.isNotEmpty() }?.let { repository.getProductByBarcodeAt(it, branchId) }
        if (found != null) {
            // Stock, cost and sell price are updated for the branch. The line keeps the old cost
            // and price, read before the update.
            repository.receiveStock(found.id, line.quantity, line.unitCost, line.sellPrice, branchId)
            line.copy(productId = found.id, prevCost = found.costPrice, prevSell = found.price)
        } else {
            // A new product starts with the line's quantity as stock and gets a fresh in-shop
            // barcode when the line has none.
            val id = repository.addProduct(Product(
                barcode = barcode.ifEmpty { newShopBarcode() }, name = line.name.trim(),
                price = line.sellPrice, category = line.category.ifBlank { "General" },
                stockQuantity = line.quantity, costPrice = line.unitCost, nameAr = line.nameAr,
                vatPercent = _settings.value.vatRatePercent, serialNumber = line.serials, branchId = branchId,
            ))
            // The new id is written back so later edits, deletes and returns can find the stock.
            line.copy(productId = id)
        }
    }

    /** Takes the lines' stock back out (a deleted purchase or a return to the supplier). */
    private suspend fun takeBackLines(lines: List<PurchaseLine>, branchId: Long, sign: Int) {
        // Lines without a product id are skipped. A sign of -1 removes the quantity and 1 puts it
        // back. Cost and price are passed as 0.0.
        lines.filter { it.productId > 0 }.forEach {
            repository.receiveStock(it.productId, sign * it.quantity, 0.0, 0.0, branchId)
        }
    }

    private suspend fun printPurchaseLabels(saved: Purchase) {
        val s = _settings.value
        // Only lines marked for printing count. Nothing prints unless auto labels for purchases
        // and the labels module are both on and the printer is ready.
        val lines = saved.items.filter { it.printLabel }
        if (lines.isEmpty() || !s.autoLabelPurchase || !s.featureLabels || !purchaseLabelPrinterReady(s)) return
        val store = AppStrings.storeName(s.language, s.storeNameEn, s.storeNameAr)
        val labels = lines.flatMap { l ->
            List(l.quantity.coerceIn(1, 100)) {
                LabelContent(l.name, l.barcode, CurrencyUtils.formatAmount(l.sellPrice, s.currencySymbol), store)
            }
        }
        // The print result is not checked; label failures do not affect the purchase.
        printLabelBatch(LabelBatch(saved.number, labels, LabelOptions(s.labelShowPrice, s.labelShowStoreName)), s)
    }

    /** Saves a new purchase: stock in, cash payout, labels, PDF, then [onSaved]. */
    fun savePurchase(purchase: Purchase, onSaved: (Purchase, File) -> Unit) {
        viewModelScope.launch {
            try {
                val by = staffName()
                // A purchase with branch 0 is received at the active branch.
                val branch = purchase.branchId.takeIf { it != 0L } ?: _activeBranchId.value
                val (saved, pdf) = withContext(Dispatchers.IO) {
                    // Stock is received first so the stored purchase lines carry product ids.
                    val stored = receiveLines(purchase.items, branch)
                    val saved = storePurchaseSaved(purchase, by, stored, purchase.paidNow, branch)
                    // A drawer payout is recorded only when the purchase was paid from cash with
                    // an amount above zero.
                    if (saved.paidFrom == "CASH" && saved.paidNow > 0.0) {
                        repository.recordPayout(saved.paidNow, saved.payoutReason, by, branch)
                    }
                    // Label errors are dropped so they cannot undo a saved purchase.
                    runCatching { printPurchaseLabels(saved) }
                    // A null PDF still counts as a saved purchase; only the file is reported
                    // missing.
                    saved to purchasePdfFile(saved)
                }
                syncSuppliersToPanel()
                triggerAutoCatalogSync()
                notify(t("Purchase saved: ", "تم حفظ المشتريات: ", "পারচেজ সেভ হয়েছে: ") + saved.number)
                if (pdf != null) onSaved(saved, pdf)
                else notify(t("Failed to write PDF file", "تعذّر حفظ ملف PDF", "PDF ফাইল সংরক্ষণ করা যায়নি"))
            } catch (e: Exception) {
                e.printStackTrace()
                notify(t("Could not save", "تعذّر الحفظ", "সেভ করা যায়নি") + ": " + e.localizedMessage)
            }
        }
    }

    /** Replaces a purchase, moving stock and the cash payout by the difference. */
    fun updatePurchase(old: Purchase, edited: Purchase, onSaved: (Purchase, File) -> Unit) {
        viewModelScope.launch {
            try {
                val (saved, pdf) = withContext(Dispatchers.IO) {
                    // The old lines leave stock at the old branch before the edited lines arrive
                    // at the new one. For example, old 10 and edited 12 gives -10 then +12, a net
                    // +2.
                    takeBackLines(old.items, old.branchId, -1)
                    val stored = edited.copy(items = receiveLines(edited.items, edited.branchId))
                    // A failed replace throws with the old number, so the catch reports it and no
                    // payout change is made.
                    if (!replacePurchase(stored)) throw IOException(old.number)
                    // The stored copy is read back when available, else the edited one is used.
                    val saved = posViewModelUpdatePurchaseSaved(old) ?: stored
                    val wasCash = old.paidFrom == "CASH" && old.paidNow > 0.0
                    val isCash = saved.paidFrom == "CASH" && saved.paidNow > 0.0
                    // A cash payout that already existed is changed to the new amount, or to 0
                    // when the purchase is no longer cash. A purchase that has just become cash
                    // gets a new payout.
                    if (wasCash) repository.changePayout(old.payoutReason, if (isCash) saved.paidNow else 0.0, saved.payoutReason)
                    else if (isCash) repository.recordPayout(saved.paidNow, saved.payoutReason, staffName(), saved.branchId)
                    saved to purchasePdfFile(saved)
                }
                syncSuppliersToPanel()
                triggerAutoCatalogSync()
                if (pdf != null) onSaved(saved, pdf)
                else notify(t("Failed to write PDF file", "تعذّر حفظ ملف PDF", "PDF ফাইল সংরক্ষণ করা যায়নি"))
            } catch (e: Exception) {
                e.printStackTrace()
                notify(t("Could not save", "تعذّر الحفظ", "সেভ করা যায়নি") + ": " + e.localizedMessage)
            }
        }
    }

    /** Deletes a purchase with its PDF, its stock and its cash payout. */
    fun deletePurchase(purchase: Purchase, onDone: (Boolean) -> Unit) {
        viewModelScope.launch {
            val ok = withContext(Dispatchers.IO) {
                runCatching {
                    // The stored version is preferred, so the stock and payout undone are the
                    // latest, not the caller's copy.
                    val current = findPurchaseById(purchase.id) ?: purchase
                    deletePurchaseFile(current)
                    takeBackLines(current.items, current.branchId, -1)
                    // The cash payout is set to 0 under the purchase's payout reason.
                    if (current.paidFrom == "CASH" && current.paidNow > 0.0) repository.changePayout(current.payoutReason, 0.0)
                }.onFailure { it.printStackTrace() }.isSuccess
            }
            if (ok) { syncSuppliersToPanel(); triggerAutoCatalogSync() }
            else notify(t("Could not delete", "تعذّر الحذف", "মোছা যায়নি"))
            onDone(ok)
        }
    }

    fun openPurchasePdf(purchase: Purchase) {
        viewModelScope.launch(Dispatchers.IO) { OpenPurchasePdfAction(purchase, this@PosViewModel)() }
    }

    fun openSupplierStatement(company: String) {
        viewModelScope.launch(Dispatchers.IO) { OpenSupplierStatementAction(company, this@PosViewModel)() }
    }

    fun paySupplier(company: String, amount: Double, paidFrom: String, note: String, purchaseId: Long, onDone: (Boolean) -> Unit) {
        // The amount is rounded to three decimals, and the arguments are passed in the extension's
        // order.
        viewModelScope.launch { paySupplier(CurrencyUtils.round3(amount), purchaseId, note, paidFrom, company, onDone) }
    }

    fun deleteSupplierEntry(kind: String, id: Long, onDone: (Boolean) -> Unit) {
        viewModelScope.launch { deleteSupplierEntryWork(kind, id, onDone) }
    }

    fun renameSupplier(oldCompany: String, to: Supplier, onDone: (Boolean) -> Unit) {
        viewModelScope.launch { applySupplierRename(SupplierBook, oldCompany, to, onDone) }
    }

    /** Records goods sent back to a supplier and takes them out of stock. */
    fun returnToSupplier(ret: SupplierReturn, onDone: (Boolean) -> Unit) {
        viewModelScope.launch {
            try {
                val saved = withContext(Dispatchers.IO) {
                    // The goods leave the branch of the purchase this return belongs to when one
                    // is found, else the active branch.
                    val branch = findPurchaseForReturn(ret)?.branchId ?: _activeBranchId.value
                    // Lines without an id are matched by barcode at that branch. An unmatched
                    // barcode keeps id 0, so takeBackLines skips it.
                    val withIds = ret.items.map { l ->
                        if (l.productId > 0 || l.barcode.isBlank()) l
                        else l.copy(productId = repository.getProductByBarcodeAt(l.barcode.trim(), branch)?.id ?: 0L)
                    }
                    takeBackLines(withIds, branch, -1)
                    // The lines with resolved ids are the ones saved, copied into an ArrayList.
                    saveSupplierReturn(ret, ArrayList(withIds), staffName(), branch)
                }
                syncSuppliersToPanel()
                triggerAutoCatalogSync()
                notify(t("Return saved: ", "تم حفظ المرتجع: ", "ফেরত সেভ হয়েছে: ") + saved.number)
                onDone(true)
            } catch (e: Exception) {
                e.printStackTrace()
                notify(t("Could not save", "تعذّر الحفظ", "সেভ করা যায়নি") + ": " + e.localizedMessage)
                onDone(false)
            }
        }
    }

    fun addOldBalance(supplier: Supplier, amount: Double, onDone: (Boolean) -> Unit) {
        viewModelScope.launch {
            // Any failure in the store call yields false and no panel sync.
            val ok = runCatching { withContext(Dispatchers.IO) { addOldBalancePurchase(supplier, amount) } }
                .onFailure { it.printStackTrace() }.isSuccess
            if (ok) syncSuppliersToPanel()
            else notify(t("Could not save", "تعذّر الحفظ", "সেভ করা যায়নি"))
            onDone(ok)
        }
    }

    /**
     * A balance of 0.0005 or less counts as settled, so rounding remainders do not block clearing.
     */
    private fun notSettled(company: String): Boolean = settledCompanyBalance(company) > 0.0005

    /** Clears the history of a company that is owed nothing. */
    fun clearPaidSupplierHistory(company: String, onDone: (Boolean) -> Unit) {
        viewModelScope.launch {
            // Null stands for a refusal; a settled company yields the number of records removed.
            val removed = withContext(Dispatchers.IO) { if (notSettled(company)) null else deleteCompanyHistoryCount(company) }
            if (removed == null) {
                notify(t("This company is still owed money", "لا يزال للشركة مبلغ مستحق", "এই কোম্পানির এখনো পাওনা আছে"))
                onDone(false); return@launch
            }
            syncSuppliersToPanel()
            notify(t("Removed $removed records", "تم حذف $removed سجل", "$removed টি রেকর্ড মোছা হয়েছে"))
            onDone(true)
        }
    }

    /** Removes a company that is owed nothing, with its history and directory entry. */
    fun deleteSettledCompany(company: String, onDone: (Boolean) -> Unit) {
        viewModelScope.launch {
            // The balance check and the purge run together on IO, so the purge uses the state just
            // checked.
            val ok = withContext(Dispatchers.IO) { if (notSettled(company)) false else { purgeSettledCompany(company); true } }
            if (ok) syncSuppliersToPanel()
            else notify(t("This company is still owed money", "لا يزال للشركة مبلغ مستحق", "এই কোম্পানির এখনো পাওনা আছে"))
            onDone(ok)
        }
    }

    fun setPurchaseLabels(on: Boolean) {
        // Going through updateSettings saves the flag and runs the panel sync like any other
        // settings change.
        updateSettings(_settings.value.copy(autoLabelPurchase = on))
    }

    /**
     * The action is built and run at once with the purchase id and company.
     */
    fun supplierOwed(purchaseId: Long, company: String): Double = PaySupplierOwedAction(purchaseId, company)()

    fun recordSupplierPayment(
        company: String, amount: Double, paymentMethod: String, note: String,
        user: String, purchaseRef: Long, ledgerNote: String,
    ) = PaySupplierPaymentAction(company, amount, paymentMethod, note, user, purchaseRef, this, ledgerNote)()

    /** The drawer payout of a cash supplier payment. */
    suspend fun supplierCashOut(amount: Double, reason: String) {
        // The payout is recorded at the active branch under the current staff name.
        repository.recordPayout(amount, reason, staffName(), _activeBranchId.value)
    }

    private fun supplierPaymentReason(p: SupplierPayment): String {
        // The purchase id is padded to five digits in US format. Purchase 42 with note "part"
        // gives "Supplier payment: Co · PUR #00042 · part"; with no purchase and no note it is
        // just the prefix and the company.
        val billTag = if (p.purchaseId != 0L) "PUR #" + String.format(Locale.US, "%05d", p.purchaseId) else ""
        val ledgerNote = listOf(billTag, p.note.trim()).filter { it.isNotBlank() }.joinToString(" · ")
        return "Supplier payment: " + p.supplierCompany.trim() + if (ledgerNote.isNotBlank()) " · $ledgerNote" else ""
    }

    /** Deletes a supplier payment and, for cash, its drawer payout. */
    suspend fun removeSupplierPayment(p: SupplierPayment) {
        removeSupplierPaymentFromStore(p)
        // This text is the first argument to changePayout, the same way purchases pass their
        // payoutReason, and the amount is set to 0.
        if (p.paidFrom == "CASH") repository.changePayout(supplierPaymentReason(p), 0.0)
    }

    /** Deletes a supplier return and puts its goods back in stock. */
    suspend fun removeSupplierReturn(r: SupplierReturn) {
        removeSupplierReturnFromStore(r)
        // A sign of 1 puts the returned goods back into stock at the return's branch.
        takeBackLines(r.items, r.branchId, 1)
    }

    fun syncSuppliersToPanel() {
        val s = _settings.value
        // Nothing is launched when cloud sync is off; the push itself is the overload that takes
        // the uid and settings.
        if (!cloudSyncOn(s)) return
        viewModelScope.launch(Dispatchers.IO) { syncSuppliersToPanel(storeUid(), s) }
    }

    // ── Quotations ──────────────────────────────────────────────────────
    /** Stores a quotation, writes its PDF and, when [send] is set, sends it on WhatsApp. */
    fun saveQuotation(q: Quotation, send: Boolean, onSaved: (Quotation, File) -> Unit) {
        viewModelScope.launch {
            try {
                // The quotation is stored first so the PDF carries the stored number.
                val stored = withContext(Dispatchers.IO) { storeQuotation(q, staffName()) }
                val pdf = withContext(Dispatchers.IO) { saveQuotationPdf(stored) }
                if (pdf == null) {
                    notify(t("Failed to write PDF file", "تعذّر حفظ ملف PDF", "PDF ফাইল সংরক্ষণ করা যায়নি")); return@launch
                }
                // onSaved runs before any WhatsApp send, so the caller gets the file even if the
                // send then fails.
                onSaved(stored, pdf)
                if (send) {
                    // A phone that normalizePhone cannot turn into digits stops the send with a
                    // notice.
                    val digits = WhatsAppSender.normalizePhone(stored.customerPhone, _settings.value.whatsappCountryCode)
                    if (digits == null) {
                        notify(t("No WhatsApp number", "لا يوجد رقم واتساب", "WhatsApp নম্বর নেই")); return@launch
                    }
                    val res = withContext(Dispatchers.IO) {
                        sendQuotationPdf(digits, pdf, t("Quotation ", "عرض سعر ", "কোটেশন ") + stored.number)
                    }
                    // res.via is shown so the user can see which route to WhatsApp was tried.
                    if (!res.opened) notify(t("Could not open WhatsApp", "تعذّر فتح واتساب", "WhatsApp খোলা যায়নি") + ": " + res.via)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                notify(t("Could not save", "تعذّر الحفظ", "সেভ করা যায়নি") + ": " + e.localizedMessage)
            }
        }
    }

    // ── Panel, cloud, shop network ──────────────────────────────────────
    /** Pushes the store record, catalog and sales to the panel; [force] runs it even while one runs. */
    fun syncWithPanel(force: Boolean = false) {
        val s = _settings.value
        // Without force, a push is skipped while another holds the mutex.
        if (!cloudSyncOn(s) || (!force && panelSyncMutex.isLocked)) return
        viewModelScope.launch(Dispatchers.IO) { syncWithCloudResult(s) }
    }

    suspend fun syncWithCloudNowResult(settings: PosSettings): Pair<Boolean, String> = syncWithCloudResult(settings)

    /**
     * In AUTO mode the hub comes from the LAN role found by LanAuto; otherwise from the configured
     * mode and address.
     */
    private fun shopSyncConfig(s: PosSettings): ShopSync.Config {
        val auto = LanAuto.state.value
        val hub = if (s.lanMode == "AUTO") LanHub.urlFor(auto.role, auto.hubAddress.orEmpty())
            else LanHub.urlFor(s.lanMode, s.lanHubAddress)
        // A resolved hub means LAN sync with the LAN key, falling back to a key derived from the
        // store uid. With no hub, the panel URL and secret are used.
        return if (hub != null) ShopSync.Config(url = hub, apiKey = s.lanKey.ifBlank { LanHub.defaultKey(storeUid()) }, storeUid = storeUid(), lan = true)
        else ShopSync.Config(url = panelUrl(s), apiKey = s.cPanelSecretKey, storeUid = storeUid(), lan = false)
    }

    /** The admin's answer when both sides hold shop data: take the server's. */
    fun useServerData() {
        viewModelScope.launch(Dispatchers.IO) {
            // The panel may hold this computer's own catalog from before the choice: send the shop's.
            if (ShopSyncUseServerData(ShopSync, shopSyncConfig(_settings.value))().first) triggerAutoCatalogSync()
        }
    }

    /** The admin's answer when both sides hold shop data: keep this computer's. */
    fun useThisComputer() {
        // The model is passed so the action can reach its state and methods.
        viewModelScope.launch(Dispatchers.IO) { ShopSyncUseThisComputer(ShopSync, shopSyncConfig(_settings.value), this@PosViewModel)() }
    }

    suspend fun formatShopOnServer(): Pair<Boolean, String> =
        formatShopOnServer(ShopSync, shopSyncConfig(_settings.value))

    /** Sends every record of this computer through the shop's server again. */
    suspend fun shopFullBackup(): Pair<Boolean, String> = ShopFullBackup(ShopSync, shopSyncConfig(_settings.value))()

    /** Brings every record of the shop's other computers from its server again. */
    suspend fun shopFullRestore(): Pair<Boolean, String> = ShopFullRestore(ShopSync, shopSyncConfig(_settings.value))()

    suspend fun shopDataCounts(): Map<String, Int> = repository.shopDataCounts()

    /** Erases the chosen kinds of shop data after backing them up; returns the backup folder. */
    suspend fun clearShopData(kinds: Set<String>): String {
        // US locale keeps the stamp in ASCII digits, so folder names sort by time.
        val stamp = java.text.SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(java.util.Date())
        val dir = File(File(File(System.getProperty("user.home"), ".souqpulse"), "backup"), "erase-$stamp")
        // The folder is created before the clear so the repository can write the backup into it.
        withContext(Dispatchers.IO) { dir.mkdirs(); repository.clearShopData(kinds, dir) }
        return dir.absolutePath
    }

    /** How a used buy sent from the phone was paid. */
    fun remoteUsedWay(json: JSONObject): String =
        json.optString("pay_way").trim().uppercase(Locale.ROOT)
            .takeIf { it in setOf(UsedPay.CASH, UsedPay.CARD, UsedPay.WALLET, UsedPay.NONE) } ?: UsedPay.CASH

    fun netShopName(): String {
        val s = _settings.value
        // Falls back to the account profile's company name when the store has no name in the
        // current language.
        return AppStrings.storeName(s.language, s.storeNameEn, s.storeNameAr)
            .ifBlank { AuthManager.getProfile()?.companyName.orEmpty() }
    }

    /**
     * The signed-in staff name when it is non-blank, else the shop name.
     */
    fun netSenderName(): String = _activeStaffUser.value?.name?.takeIf { it.isNotBlank() } ?: netShopName()

    suspend fun <T> shopNetwork(block: suspend (ShopNetwork, String, String, String) -> T): T {
        val s = _settings.value
        // Hands the block the network object with the panel URL, secret and store uid taken from
        // the current settings.
        return block(ShopNetwork, panelUrl(s), s.cPanelSecretKey, storeUid())
    }

    suspend fun <T> renewPay(block: suspend (RenewPay, String, String, String) -> T): T {
        val s = _settings.value
        // Same pattern as shopNetwork, but with RenewPay.
        return block(RenewPay, panelUrl(s), s.cPanelSecretKey, storeUid())
    }

    suspend fun supportAsk(question: String, lang: String): WebSyncManager.SupportReply {
        val s = _settings.value
        // The store uid goes first, then language and question, then the panel URL and secret.
        return WebSyncManager.supportAsk(storeUid(), lang, question, panelUrl(s), s.cPanelSecretKey)
    }

    suspend fun supportSend(question: String, lang: String, contact: String): Pair<Boolean, String> {
        val s = _settings.value
        // Like supportAsk, with the contact passed after the question.
        return WebSyncManager.supportSend(storeUid(), lang, question, contact, panelUrl(s), s.cPanelSecretKey)
    }

    // ── Devices ─────────────────────────────────────────────────────────
    suspend fun attendanceTest(d: Attendance.Device): Result<String> =
        withContext(Dispatchers.IO) { com.velrovel.souqpulse.presentation.viewmodel.attendanceTest(d) }

    /**
     * The fully qualified name reaches the top-level function rather than this member, which would
     * otherwise call itself.
     */
    suspend fun attendanceUsers(d: Attendance.Device): Result<List<Attendance.Person>> =
        withContext(Dispatchers.IO) { com.velrovel.souqpulse.presentation.viewmodel.attendanceUsers(d) }

    /**
     * Runs the test action with the given settings rather than the saved ones.
     */
    suspend fun sendOrderPhotoTest(s: PosSettings): Pair<Boolean, String> = SendOrderPhotoTest(s, this)()
}
