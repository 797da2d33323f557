/*
 * Runs PosViewModel through whole cashier flows: sale, empty checkout, credit sale, held bills and
 * settings. Each test gets a fresh TestShop in its own TempDir from setUp, and tearDown closes it.
 * Tests act through vm and vm.repository, then wait for the outcome with shop.awaitState or with
 * first() on the view model's flows. Timeouts make a missing update fail the test instead of
 * hanging it.
 */
package com.velrovel.souqpulse.viewmodel

import com.velrovel.souqpulse.TestShop
import com.velrovel.souqpulse.presentation.viewmodel.PosSettings
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel
import com.velrovel.souqpulse.utils.HeldBillStore
import com.velrovel.souqpulse.utils.SettingsStore
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Nested
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class PosViewModelTest {

    @TempDir
    lateinit var home: File

    private lateinit var shop: TestShop
    /**
     * A getter, so each use reads the vm of the shop that setUp created for the current test.
     */
    private val vm get() = shop.vm

    @BeforeEach
    fun setUp() {
        shop = TestShop(home)
    }

    @AfterEach
    fun tearDown() {
        shop.close()
    }

    /**
     * JUnit runs the outer setUp and tearDown around each test in these nested inner classes, so
     * they share the per-test shop.
     */
    @Nested
    inner class Sale {
        @Test
        fun `a cash sale is stored, empties the cart, shows the receipt and lowers stock`() = runBlocking {
            val tea = shop.product("6291000000011", "Tea", 1.5, stock = 10)
            val rice = shop.product("6291000000028", "Rice", 4.0, stock = 5)

            // The padded barcode still finds Tea, so the lookup ignores surrounding spaces.
            val found = vm.findProductByBarcode(" 6291000000011 ")
            assertEquals(tea.id, found?.id)
            vm.repository.addToCart(found!!.id, 2)
            vm.repository.addToCart(rice.id, 1)
            val cart = shop.awaitState { it.cartItems.size == 2 }
            // 2 × 1.5 + 1 × 4.0 = 7.0.
            assertEquals(7.0, cart.subtotal)

            // UNDISPATCHED runs the collector up to its first suspension right away, so it is
            // already waiting on paymentEvents when checkout runs.
            val paid = async(start = CoroutineStart.UNDISPATCHED) { vm.paymentEvents.first() }
            vm.checkout("CASH")
            // Waits for all three conditions together, so the state read is the one after checkout
            // has finished, not an intermediate one.
            val after = shop.awaitState { it.cartItems.isEmpty() && it.lastReceiptData != null && !it.isCheckoutInProgress }

            val sale = vm.repository.getAllTransactions().first().single()
            assertEquals("CASH", sale.paymentMethod)
            assertEquals(cart.totalAmount, sale.totalAmount)
            // Compared as a set of (product id, quantity) pairs, so the order of the stored lines
            // does not matter.
            assertEquals(setOf(tea.id to 2, rice.id to 1), sale.items.map { it.product.id to it.quantity }.toSet())

            val receipt = after.lastReceiptData!!
            assertEquals(sale.id, receipt.transactionId)
            assertEquals(cart.totalAmount, receipt.totalAmount)
            assertEquals(2, receipt.items.size)
            assertEquals("CASH" to receipt, withTimeout(5_000) { paid.await() })

            // Stock falls by the quantities sold: Tea 10 − 2 = 8 and Rice 5 − 1 = 4.
            assertEquals(8, shop.stock(tea.id))
            assertEquals(4, shop.stock(rice.id))
        }

        @Test
        fun `checking out an empty cart stores nothing and tells the cashier`() = runBlocking {
            // Lets the view model publish its first state before the message collector starts.
            shop.awaitState { it.cartItems.isEmpty() }
            val notice = async(start = CoroutineStart.UNDISPATCHED) { vm.messages.first() }

            vm.checkout("CASH")

            assertTrue(withTimeout(5_000) { notice.await() }.startsWith("Checkout failed"))
            shop.awaitState { !it.isCheckoutInProgress }
            assertTrue(vm.repository.getAllTransactions().first().isEmpty())
        }
    }

    @Nested
    inner class Dues {
        @Test
        fun `a sale on credit shows up in the customer's dues`() = runBlocking {
            val phone = shop.product("6291000000035", "Phone case", 3.25, stock = 4)
            vm.addCustomer("Sara", "+968 91234567")
            vm.repository.addToCart(phone.id, 2)
            // The test waits for selectedCustomer after addCustomer, which shows that adding a
            // customer also selects it for the cart.
            val cart = shop.awaitState { it.selectedCustomer != null && it.cartItems.size == 1 }
            val sara = cart.selectedCustomer!!
            assertEquals("Sara", sara.name)

            vm.checkout("DUE")

            val dues = withTimeout(10_000) { vm.dues.first { sara.id in it } }
            // The whole cart total, from 2 × 3.25 before any tax, is recorded against Sara's id.
            // The stored transaction also carries her id.
            assertEquals(cart.totalAmount, dues[sara.id])
            assertEquals(sara.id, vm.repository.getAllTransactions().first().single().customerId)
        }
    }

    @Nested
    inner class HeldBills {
        @Test
        fun `a held bill leaves the cart and comes back when resumed`() = runBlocking {
            val tea = shop.product("6291000000042", "Tea", 1.5, stock = 10)
            val rice = shop.product("6291000000059", "Rice", 4.0, stock = 5)
            vm.repository.addToCart(tea.id, 3)
            vm.repository.addToCart(rice.id, 1)
            shop.awaitState { it.cartItems.size == 2 }

            vm.holdBill()
            val held = withTimeout(10_000) { vm.heldBills.first { it.isNotEmpty() } }.single()
            shop.awaitState { it.cartItems.isEmpty() }
            assertEquals(setOf(tea.id to 3, rice.id to 1), held.lines.map { it.productId to it.quantity }.toSet())
            // The held bill is also kept in HeldBillStore's files, not only in the heldBills flow.
            assertEquals(1, HeldBillStore.getAll().size)

            vm.resumeHeldBill(held)
            val back = shop.awaitState { it.cartItems.size == 2 }
            assertEquals(setOf(tea.id to 3, rice.id to 1), back.cartItems.map { it.product.id to it.quantity }.toSet())
            // Resuming removes the bill from the flow and from HeldBillStore.
            withTimeout(10_000) { vm.heldBills.first { it.isEmpty() } }
            assertTrue(HeldBillStore.getAll().isEmpty())
        }
    }

    @Nested
    inner class Settings {
        @Test
        fun `updateSettings is saved in the settings file and comes back in the UI state`() = runBlocking {
            // Copies the current settings and changes two fields, so every other setting keeps its
            // value.
            vm.updateSettings(vm.settings.value.copy(storeNameEn = "Souq Seeb", currencySymbol = "USD"))

            // A new SettingsStore loading over defaults proves the change reached the settings
            // file, not just memory.
            val saved = SettingsStore().load(PosSettings())
            assertEquals("Souq Seeb", saved.storeNameEn)
            assertEquals("USD", saved.currencySymbol)
            assertEquals("USD", shop.awaitState { it.settings.storeNameEn == "Souq Seeb" }.settings.currencySymbol)
        }
    }
}
