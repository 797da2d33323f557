/*
 * Tests returns, exchanges and split refunds end to end. Each test makes real checkouts through
 * the view model, then calls processReturnAs or processExchange, then checks the stored
 * transactions, stock counts, receipt data and the refund totals from PaymentBreakdown. sell and
 * returnAs wrap the asynchronous steps by waiting on ui state or a callback, so every assertion
 * sees finished work. Each test makes exactly one sale, which sell depends on when it picks the
 * single non-return transaction. Refund amounts come from Returns.refundFor before the return is
 * made and are compared with what was stored.
 */
package com.velrovel.souqpulse.returns

import com.velrovel.souqpulse.TestShop
import com.velrovel.souqpulse.domain.model.CartItem
import com.velrovel.souqpulse.domain.model.PaymentBreakdown
import com.velrovel.souqpulse.domain.model.Product
import com.velrovel.souqpulse.domain.model.RefundMix
import com.velrovel.souqpulse.domain.model.Returns
import com.velrovel.souqpulse.domain.model.Transaction
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel
import com.velrovel.souqpulse.presentation.viewmodel.processExchange
import com.velrovel.souqpulse.presentation.viewmodel.processReturnAs
import com.velrovel.souqpulse.ui.components.returnableSales
import com.velrovel.souqpulse.utils.ExchangeStore
import com.velrovel.souqpulse.utils.ReceiptData
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ReturnExchangeTest {

    @TempDir
    lateinit var home: File

    private lateinit var shop: TestShop
    private val vm get() = shop.vm

    @BeforeEach
    fun setUp() {
        // No printer or cash drawer here: a network printer with no address answers at once.
        shop = TestShop(home, settings = { copy(printerInterface = "NETWORK", networkIpPort = "") })
    }

    @AfterEach
    fun tearDown() {
        shop.close()
    }

    /**
     * Takes the current value of the transaction flow as a snapshot.
     */
    private suspend fun transactions(): List<Transaction> = vm.repository.getAllTransactions().first()

    /** Sells [lines] (product, qty) for [method] and gives back the stored sale. */
    private suspend fun sell(method: String, vararg lines: Pair<Product, Int>): Transaction {
        lines.forEach { (p, q) -> vm.repository.addToCart(p.id, q) }
        // Each pair must name a different product, one cart line each, or the count never matches.
        shop.awaitState { it.cartItems.size == lines.size }
        vm.checkout(method)
        // The wait requires lastReceiptData to be set as well as the cart to be cleared.
        shop.awaitState { it.cartItems.isEmpty() && it.lastReceiptData != null && !it.isCheckoutInProgress }
        // This only works while a single sale exists. A second sale in the same test would make
        // single throw.
        return transactions().single { !it.isReturn }
    }

    private suspend fun returnAs(sale: Transaction, lines: List<Pair<CartItem, Int>>, method: String): ReceiptData {
        val done = CompletableDeferred<ReceiptData?>()
        // The reason is always "damaged". The receipt from the callback is awaited for up to 10 s
        // and must not be null.
        vm.processReturnAs(sale, lines, method, "damaged") { done.complete(it) }
        return assertNotNull(withTimeout(10_000) { done.await() })
    }

    @Test
    fun `a sale found by an item's barcode, returning one of two lines restocks it, records the refund as a payout and leaves the rest returnable`() = runBlocking {
        val tea = shop.product("6291000001011", "Tea", 1.5, stock = 10)
        val rice = shop.product("6291000001028", "Rice", 4.0, stock = 5)
        val sale = sell("CASH", tea to 2, rice to 1)
        // Selling 2 teas took stock from 10 to 8.
        assertEquals(8, shop.stock(tea.id))
        // The rice barcode finds the sale that contains rice; the lambda answers null to every
        // call.
        assertEquals(listOf(sale.id), returnableSales(transactions(), rice.barcode) { null }.map { it.id })
        val teaLine = sale.items.single { it.product.id == tea.id }
        // Computed before the return, so the stored figures can be checked against it afterwards.
        val refund = Returns.refundFor(sale, listOf(teaLine to 1))

        // On this cash sale, RETURN_METHOD is counted as a cash refund, as the PaymentBreakdown
        // check below shows.
        val receipt = returnAs(sale, listOf(teaLine to 1), Transaction.RETURN_METHOD)

        val ret = transactions().single { it.isReturn }
        assertEquals(receipt.transactionId, ret.id)
        assertEquals(sale.id, ret.returnOfId)
        // The return is stored with the refund as a negative total.
        assertEquals(-refund.total, ret.totalAmount)
        assertEquals(listOf(tea.id to 1), ret.items.map { it.product.id to it.quantity })
        // One tea is restocked, 8 → 9; rice stays at 4.
        assertEquals(9, shop.stock(tea.id))
        assertEquals(4, shop.stock(rice.id))
        assertEquals(refund.total, PaymentBreakdown.of(transactions()).cashRefunds)

        // remaining is sold minus returned for each line: tea 2 − 1 = 1, rice 1 − 0 = 1.
        val left = Returns.lines(sale, transactions()).associate { it.item.product.id to it.remaining }
        assertEquals(mapOf(tea.id to 1, rice.id to 1), left)
    }

    @Test
    fun `an exchange returns a line, sells the new product and links the sale, the return and the new sale`() = runBlocking {
        val tea = shop.product("6291000001035", "Tea", 1.5, stock = 10)
        val rice = shop.product("6291000001042", "Rice", 4.0, stock = 5)
        val juice = shop.product("6291000001059", "Juice", 3.0, stock = 10)
        val sale = sell("CASH", tea to 2, rice to 1)
        val riceLine = sale.items.single { it.product.id == rice.id }
        val refund = Returns.refundFor(sale, listOf(riceLine to 1))

        // One rice comes back and two juices are sold at list price, paid in CASH. The callback is
        // empty; the test watches ui state instead.
        vm.processExchange(sale, "wrong item", listOf(riceLine to 1), listOf(Triple(juice, 2, juice.price)), "CASH") {}

        // exchangeFor on the last receipt ties that receipt to the original sale.
        val state = shop.awaitState { it.lastReceiptData?.exchangeFor == sale.id && !it.isCheckoutInProgress }
        var links = ExchangeStore.forOriginal(sale.id)
        // The exchange link can appear after the ui state changes, so the store is polled every 50
        // ms until the link is there.
        while (links.isEmpty()) { delay(50); links = ExchangeStore.forOriginal(sale.id) }
        val link = links.single()
        val all = transactions()
        val ret = all.single { it.isReturn }
        val newSale = all.single { it.id == link.newTxId }
        assertEquals(ret.id, link.returnTxId)
        assertEquals(sale.id, ret.returnOfId)
        assertEquals("wrong item", link.reason)
        assertEquals(listOf(juice.id to 2), newSale.items.map { it.product.id to it.quantity })
        // Rice: 5 − 1 sold + 1 back = 5. Juice: 10 − 2 = 8.
        assertEquals(5, shop.stock(rice.id))
        assertEquals(8, shop.stock(juice.id))

        val receipt = state.lastReceiptData!!
        assertEquals(newSale.id, receipt.transactionId)
        // The receipt shows both sides of the exchange: the refund for the returned rice and the
        // new sale's total.
        assertEquals(refund.total, receipt.exchangeReturnedTotal)
        assertEquals(newSale.totalAmount, receipt.exchangeNewTotal)
        assertEquals(listOf(rice.id), receipt.exchangeReturned.map { it.product.id })
    }

    @Test
    fun `a refund split between cash and card is stored as a mix and counted on both`() = runBlocking {
        val rice = shop.product("6291000001066", "Rice", 4.0, stock = 5)
        // A CARD sale whose refund is then split between cash and card.
        val sale = sell("CARD", rice to 2)
        val line = sale.items.single()
        val refund = Returns.refundFor(sale, listOf(line to 2)).total
        // 1.0 in cash, the rest on card and 0.0 in the other two slots. The result is the method
        // string stored on the return.
        val mix = RefundMix.method(1.0, refund - 1.0, 0.0, 0.0)

        val receipt = returnAs(sale, listOf(line to 2), mix)

        assertEquals(mix, receipt.paymentMethod)
        assertEquals(mix, transactions().single { it.isReturn }.paymentMethod)
        val mixTotals = PaymentBreakdown.of(transactions())
        assertEquals(1.0, mixTotals.cashRefunds)
        // The card refund is rounded to three decimals before comparing, since refund − 1.0 can
        // carry floating-point noise.
        assertEquals(Math.round((refund - 1.0) * 1000) / 1000.0, mixTotals.cardRefunds)
        // Both units came back, so nothing on the line remains returnable.
        assertEquals(0, Returns.lines(sale, transactions()).single().remaining)
    }
}
