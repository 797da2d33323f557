/*
 * Saves two quick items, adds them to the cart through addQuickItem and checks out in cash. It
 * then checks that QuickSales.lines rebuilds each item's quantity, revenue, cost and invoice from
 * the stored sale, and that summary adds up the costs. TestShop gives each test its own home and
 * view model.
 */
package com.velrovel.souqpulse.quick

import com.velrovel.souqpulse.TestShop
import com.velrovel.souqpulse.domain.model.QuickSales
import com.velrovel.souqpulse.presentation.viewmodel.addQuickItem
import com.velrovel.souqpulse.utils.QuickItem
import com.velrovel.souqpulse.utils.QuickItemsStore
import java.io.File
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class QuickSaleTest {

    @TempDir
    lateinit var home: File

    private lateinit var shop: TestShop
    private val vm get() = shop.vm

    @BeforeEach
    fun setUp() {
        shop = TestShop(home)
    }

    @AfterEach
    fun tearDown() {
        shop.close()
    }

    @Test
    fun `quick items sold from their buttons carry their cost into the quick-sale lines`() = runBlocking {
        val cable = QuickItem("USB Cable", cost = 0.8, price = 2.0)
        val fix = QuickItem("Screen Fix", note = "Glass only", cost = 4.5, price = 12.0)
        QuickItemsStore.save(cable)
        QuickItemsStore.save(fix)

        vm.addQuickItem(cable)
        // Two adds of the same item merge into one line of quantity 2, which is why three units
        // make only two cart lines.
        vm.addQuickItem(cable)
        vm.addQuickItem(fix)
        // The note of the quick item lands on its cart line.
        val cart = shop.awaitState { s -> s.cartItems.sumOf { it.quantity } == 3 && s.cartItems.any { it.note == "Glass only" } }
        assertEquals(2, cart.cartItems.size)

        vm.checkout("CASH")
        // The wait covers a cleared cart, a receipt present and checkout finished, so the sale is
        // fully stored before it is read.
        val after = shop.awaitState { it.cartItems.isEmpty() && it.lastReceiptData != null && !it.isCheckoutInProgress }
        assertEquals(setOf("USB Cable" to 2, "Screen Fix" to 1),
            after.lastReceiptData!!.items.map { it.product.name to it.quantity }.toSet())

        // Exactly one sale exists, so single() proves the checkout stored one transaction.
        val sale = vm.repository.getAllTransactions().first().single()
        val lines = QuickSales.lines(listOf(sale)).associateBy { it.name }
        assertEquals(setOf("USB Cable", "Screen Fix"), lines.keys)
        assertEquals(2, lines.getValue("USB Cable").quantity)
        // USB Cable: 2 × 2.0 = 4.0 revenue and 2 × 0.8 = 1.6 cost, compared within 1e-9 to allow
        // for floating-point error.
        assertEquals(4.0, lines.getValue("USB Cable").revenue, 1e-9)
        assertEquals(1.6, lines.getValue("USB Cable").cost, 1e-9)
        assertEquals(12.0, lines.getValue("Screen Fix").revenue, 1e-9)
        assertEquals(4.5, lines.getValue("Screen Fix").cost, 1e-9)
        // Each line points back at the sale it came from.
        assertEquals(sale.id, lines.getValue("Screen Fix").invoiceId)
        // The summary cost is 1.6 + 4.5 = 6.1.
        assertEquals(6.1, QuickSales.summary(lines.values.toList()).cost, 1e-9)
    }
}
