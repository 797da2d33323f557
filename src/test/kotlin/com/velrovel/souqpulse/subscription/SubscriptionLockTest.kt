/*
 * Checks when a subscription whose end date is cached on disk stops new sales. Each call to
 * sellWithCachedEnd writes the cache into the temporary home set up in setUp and starts a fresh
 * PosViewModel over the same Room database file. It puts one product in the cart and sends one
 * key-down event through PosKeyEventHandler, with salesLocked worked out from SubscriptionGuard as
 * the dashboard does. It then counts the stored transactions. The database outlives each call
 * within a test, so the counts asserted are running totals, not per-call results.
 */
package com.velrovel.souqpulse.subscription

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.viewModelScope
import androidx.room.Room
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import com.velrovel.souqpulse.data.local.SouqPulseDatabase
import com.velrovel.souqpulse.data.repository.PosRepositoryImpl
import com.velrovel.souqpulse.domain.model.Product
import com.velrovel.souqpulse.presentation.viewmodel.PosUiState
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel
import com.velrovel.souqpulse.ui.components.PosKeyEventHandler
import com.velrovel.souqpulse.utils.ExchangeStore
import com.velrovel.souqpulse.utils.HeldBillStore
import com.velrovel.souqpulse.utils.SubscriptionGuard
import java.io.File
import java.time.LocalDate
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

@OptIn(InternalComposeUiApi::class, ExperimentalComposeUiApi::class)
class SubscriptionLockTest {

    @TempDir
    lateinit var home: File

    private lateinit var oldHome: String
    private lateinit var appDir: File
    private lateinit var db: SouqPulseDatabase
    /**
     * Incremented on every product added, so repeated calls within one test put products with
     * distinct barcodes into the shared database.
     */
    private var barcode = 6291000000011L

    @BeforeEach
    fun setUp() {
        // user.home is a JVM-wide property, so its old value is kept here for tearDown to put
        // back.
        oldHome = System.getProperty("user.home")
        System.setProperty("user.home", home.path)
        // The cache file and the database file both go in this folder under the redirected home.
        appDir = File(home, ".souqpulse").apply { mkdirs() }
        // The held-bill and exchange stores are pointed at the same temporary folder, so they
        // write nothing outside it.
        HeldBillStore.dir = appDir
        ExchangeStore.dir = appDir
        db = Room.databaseBuilder<SouqPulseDatabase>(name = File(appDir, "souqpulse_pos.db").path)
            .setDriver(BundledSQLiteDriver())
            .build()
    }

    @AfterEach
    fun tearDown() {
        // The database is closed before user.home is restored, while its file path is still the
        // temporary one.
        db.close()
        System.setProperty("user.home", oldHome)
    }

    /** The panel's last answer as the till caches it, for a shop with no profile (store uid "default_store"). */
    private fun cacheSubscriptionEnding(end: LocalDate) {
        val info = JSONObject().put("plan", "Yearly").put("package", "Full").put("sub_end", end.toString()).put("features", "all")
        File(appDir, "subscription_cache.json")
            .writeText(JSONObject().put("users", JSONObject().put("default_store", info)).put("last", info).toString())
    }

    /** Starts a till on the cached subscription, sells one item with [key] as the dashboard gates it; returns the sales stored. */
    private fun sellWithCachedEnd(end: LocalDate, key: Key = Key.NumPad1, dueDialog: MutableState<Boolean> = mutableStateOf(false)): Int = runBlocking {
        cacheSubscriptionEnding(end)
        val vm = PosViewModel(PosRepositoryImpl(db))
        try {
            // Waits until the view model has published a non-null subscription from the cache. The
            // ten-second limit makes a cache that is never read fail the test instead of hanging
            // it.
            val sub = withTimeout(10_000) { vm.subscription.first { it != null } }
            // As PosDashboardScreen decides it.
            val salesLocked = SubscriptionGuard.state(sub) == SubscriptionGuard.State.LOCKED
            // The postfix increment uses the current value and then advances it. The first product
            // gets 6291000000011 and the next one 6291000000012.
            val tea = Product(barcode = (barcode++).toString(), name = "Tea", price = 1.5, stockQuantity = 10)
            vm.repository.addToCart(vm.repository.addProduct(tea))
            // The key handler reads the cart from uiState, so the key is only sent once the added
            // item shows there.
            withTimeout(10_000) { vm.uiState.first { it.cartItems.isNotEmpty() } }
            // A State whose value reads vm.uiState.value on each access, so the handler sees
            // updates made after it was built, not a snapshot.
            val live = object : State<PosUiState> { override val value: PosUiState get() = vm.uiState.value }
            // All dialogs start closed and shortcuts are on. Across calls only salesLocked and the
            // due-sale dialog state differ. The built handler is invoked at once with a bare
            // key-down of the given key.
            PosKeyEventHandler(
                shortcutsOn = true, anyDialogOpen = false, scannerContent = null, salesLocked = salesLocked,
                plusKeyLine = null, viewModel = vm, lastShortcutNote = LongArray(1),
                swallowTypedKey = mutableStateOf(false), customerBarActive = mutableStateOf(false),
                barcodeInput = mutableStateOf(TextFieldValue("")), uiState = live,
                initialCashTenderedAmount = mutableStateOf(0.0), showCashPaymentDialog = mutableStateOf(false),
                dueNoBill = mutableStateOf(false), showDueSaleDialog = dueDialog,
                scannerFocusRequester = FocusRequester(), isScannerFocused = mutableStateOf(false),
                settingsInitialTabIndex = mutableStateOf(0), settingsMinimized = mutableStateOf(false),
                settingsTabNonce = mutableStateOf(0), showSettingsDialog = mutableStateOf(false),
                pendingManagerAction = mutableStateOf({}), showCustomerDialog = mutableStateOf(false),
                showReceiptDialog = mutableStateOf(false),
            )(KeyEvent(key, KeyEventType.KeyDown, 0))
            // When sales are locked, or F3 opens the due-sale dialog, no checkout is expected to
            // empty the cart. A fixed pause stands in for waiting on an event that never comes.
            if (salesLocked || key == Key.F3) delay(500)
            else withTimeout(10_000) { vm.uiState.first { it.cartItems.isEmpty() && !it.isCheckoutInProgress } }
            val sales = vm.repository.getAllTransactions().first().size
            // Clears the unsold item left by a locked or F3 call. Otherwise the next call would
            // find its cart already non-empty and would check out two items.
            vm.repository.clearCart()
            sales
        } finally {
            // Cancels the view model's coroutines so they stop before the next call creates
            // another view model on the same database, or before tearDown closes it.
            vm.viewModelScope.cancel()
        }
    }

    @Test
    fun `new sales go on before the end and through the grace days, and stop after them`() {
        val today = LocalDate.now()
        // Ending two days ahead, the sale goes through: total 1. Three days past the end still
        // sells: total 2. Four days past the end is locked and the total stays 2. This pins the
        // grace period at three days.
        assertEquals(1, sellWithCachedEnd(today.plusDays(2)))
        assertEquals(2, sellWithCachedEnd(today.minusDays(3)))
        assertEquals(2, sellWithCachedEnd(today.minusDays(4)))
    }

    @Test
    fun `F2 sells nothing while the subscription is locked`() {
        // A new test instance and TempDir give an empty database, so 0 means the F2 press stored
        // no sale at all.
        assertEquals(0, sellWithCachedEnd(LocalDate.now().minusDays(4), Key.F2))
    }

    @Test
    fun `F3 opens no due sale while the subscription is locked, and does in the grace days`() {
        // One state object is shared by both calls. It stays false after the locked call, so its
        // turning true can only come from the call in the grace days.
        val dueDialog = mutableStateOf(false)
        sellWithCachedEnd(LocalDate.now().minusDays(4), Key.F3, dueDialog)
        assertFalse(dueDialog.value)
        sellWithCachedEnd(LocalDate.now().minusDays(3), Key.F3, dueDialog)
        assertTrue(dueDialog.value)
    }
}
