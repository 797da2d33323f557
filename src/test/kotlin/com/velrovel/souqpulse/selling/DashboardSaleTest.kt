/*
 * Drives the sales dashboard through key events. A PosKeyEventHandler is rebuilt for every key
 * press from the current last cart line, and scanned codes are typed one character at a time and
 * ended with Enter. After each step the test waits on the view model's ui state for the effect
 * before going on. The checks cover scanned lines, the plus key, checkout by NumPad1, unknown
 * codes, scale barcodes, and the cash handed over with its change. TestShop is built with
 * queryOnIo = false for these tests.
 */
package com.velrovel.souqpulse.selling

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.text.input.TextFieldValue
import com.velrovel.souqpulse.TestShop
import com.velrovel.souqpulse.domain.model.CartItem
import com.velrovel.souqpulse.presentation.viewmodel.PosUiState
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel
import com.velrovel.souqpulse.ui.components.PosKeyEventHandler
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * The opt-ins let press build a KeyEvent directly from a key, an event type and a code point.
 */
@OptIn(InternalComposeUiApi::class, ExperimentalComposeUiApi::class)
class DashboardSaleTest {

    @TempDir
    lateinit var home: File

    private lateinit var shop: TestShop
    private val vm get() = shop.vm

    @BeforeEach
    fun setUp() {
        shop = TestShop(home, queryOnIo = false, quiet = false)
    }

    @AfterEach
    fun tearDown() {
        shop.close()
    }

    /**
     * This one state object is passed to every handler, so characters typed by earlier presses are
     * still there when Enter arrives.
     */
    private val barcodeInput = mutableStateOf(TextFieldValue(""))
    /**
     * A State whose value reads vm.uiState on every access, so a handler always sees the current
     * state.
     */
    private val liveState = object : State<PosUiState> {
        override val value: PosUiState get() = vm.uiState.value
    }

    /** The dashboard's key handler as PosDashboardScreen builds it, with no dialog open. */
    private fun handler(lastLine: CartItem? = vm.uiState.value.cartItems.lastOrNull()) = PosKeyEventHandler(
        shortcutsOn = true, anyDialogOpen = false, scannerContent = null, salesLocked = false,
        plusKeyLine = lastLine, viewModel = vm, lastShortcutNote = LongArray(1),
        swallowTypedKey = mutableStateOf(false), customerBarActive = mutableStateOf(false),
        barcodeInput = barcodeInput, uiState = liveState,
        initialCashTenderedAmount = mutableStateOf(0.0), showCashPaymentDialog = mutableStateOf(false),
        dueNoBill = mutableStateOf(false), showDueSaleDialog = mutableStateOf(false),
        scannerFocusRequester = FocusRequester(), isScannerFocused = mutableStateOf(false),
        settingsInitialTabIndex = mutableStateOf(0), settingsMinimized = mutableStateOf(false),
        settingsTabNonce = mutableStateOf(0), showSettingsDialog = mutableStateOf(false),
        pendingManagerAction = mutableStateOf({}), showCustomerDialog = mutableStateOf(false),
        showReceiptDialog = mutableStateOf(false),
    )

    /**
     * A new handler is built for each press, so plusKeyLine is the cart's last line at that
     * moment. A press without a char sends code point 0.
     */
    private fun press(key: Key, char: Char? = null) =
        handler()(KeyEvent(key, KeyEventType.KeyDown, char?.code ?: 0))

    /** A scanner types the code and ends it with Enter. */
    private fun scan(code: String) {
        // The key is always Key.Zero; the char alone carries each digit.
        code.forEach { press(Key.Zero, it) }
        press(Key.Enter)
    }

    @Test
    fun `scanned items, a plus key and NumPad1 store the sale with its lines and totals`() = runBlocking {
        val tea = shop.product("6291000000011", "Tea", 1.5, stock = 10)
        val rice = shop.product("6291000000028", "Rice", 4.0, stock = 5)

        scan("6291000000011")
        // Enter leaves the input field empty after the scan.
        assertEquals("", barcodeInput.value.text)
        shop.awaitState { it.cartItems.size == 1 }
        scan("6291000000028")
        shop.awaitState { it.cartItems.size == 2 }
        // NumPadAdd raises the last line, rice, by one: 1 × 1.5 + 2 × 4.0 = 9.5.
        press(Key.NumPadAdd)
        val cart = shop.awaitState { s -> s.cartItems.any { it.product.id == rice.id && it.quantity == 2 } }
        assertEquals(9.5, cart.subtotal, 1e-9)

        // An unknown code opens the quick-add form for it instead of selling anything.
        scan("999")
        shop.awaitState { it.showQuickAddDialogForBarcode == "999" }

        // NumPad1 checks the cart out, and the stored sale's method is CASH.
        press(Key.NumPad1)
        shop.awaitState { it.cartItems.isEmpty() && it.lastReceiptData != null && !it.isCheckoutInProgress }

        val sale = vm.repository.getAllTransactions().first().single()
        assertEquals("CASH", sale.paymentMethod)
        // The stored totals match the cart read before checkout, within 1e-9.
        assertEquals(cart.subtotal, sale.subtotal, 1e-9)
        assertEquals(cart.vatAmount, sale.vatAmount, 1e-9)
        assertEquals(cart.totalAmount, sale.totalAmount, 1e-9)
        assertEquals(setOf(tea.id to 1, rice.id to 2), sale.items.map { it.product.id to it.quantity }.toSet())

        // The day's report counts it.
        val report = shop.awaitState { it.reportTotalOrdersCount == 1 }
        assertEquals(sale.totalAmount, report.reportTotalRevenue, 1e-9)
    }

    @Test
    fun `a scale barcode sells its PLU item by the weight or the price it carries`() = runBlocking {
        val cheese = shop.product("42", "Cheese", 2.0, stock = 10)
        // Prefix "20", a 5-digit item code, and a value read with 3 decimals.
        val scale = vm.settings.value.copy(featureScale = true, scalePrefixes = "20", scaleCodeDigits = 5, scaleDecimals = 3)
        vm.updateSettings(scale.copy(scaleValueKind = "WEIGHT"))
        shop.awaitState { it.settings.scaleValueKind == "WEIGHT" }
        // After the prefix 20, the code's next five digits are 00042, which matches the product
        // with barcode "42".
        scan("2000042012502")
        // Item 00042, 1.250 kg at 2.000 a kilo.
        shop.awaitState { s -> s.cartItems.singleOrNull()?.let { it.product.id == cheese.id && it.unitPrice == 2.5 } == true }

        vm.updateSettings(scale.copy(scaleValueKind = "PRICE"))
        shop.awaitState { it.settings.scaleValueKind == "PRICE" }
        // The same code is now read as a price. 1.250 becomes the unit price, on a line of its own
        // next to the 2.5 line.
        scan("2000042012502")
        // The same code read as a price of 1.250, on a line of its own.
        shop.awaitState { s -> s.cartItems.map { it.unitPrice }.sorted() == listOf(1.25, 2.5) }

        // A code under no configured prefix opens the quick-add form as before.
        scan("2100042012509")
        // Prefix 21 is not configured, so nothing is sold and the cart keeps its two lines.
        shop.awaitState { it.showQuickAddDialogForBarcode == "2100042012509" }
        assertEquals(2, vm.uiState.value.cartItems.size)
    }

    @Test
    fun `a cash sale keeps the amount handed over and the change`() = runBlocking {
        val tea = shop.product("6291000000011", "Tea", 1.5, stock = 10)
        // 2 × 1.5 = 3.0 before any VAT. The later assertion that change is above 0 requires the
        // total to stay under 5.0.
        vm.repository.addToCart(tea.id, 2)
        val cart = shop.awaitState { it.cartItems.size == 1 }

        // The amount handed over is passed to checkout alongside the method.
        vm.checkout("CASH", tenderedAmount = 5.0)
        val after = shop.awaitState { it.cartItems.isEmpty() && it.lastReceiptData != null && !it.isCheckoutInProgress }

        val sale = vm.repository.getAllTransactions().first().single()
        assertEquals(5.0, sale.tenderedAmount, 1e-9)
        // The change is 5.0 minus the cart total read before checkout.
        assertEquals(5.0 - cart.totalAmount, sale.changeDue, 1e-9)
        assertTrue(after.lastReceiptData!!.changeDue > 0.0)
        // The receipt's change must equal the stored sale's change.
        assertEquals(sale.changeDue, after.lastReceiptData!!.changeDue, 1e-9)
    }
}
