/*
 * Tests the sales report figures two ways: through the view model after real checkouts, returns
 * and payouts, and directly through ProfitReport.calculate on hand-built transactions. setUp turns
 * VAT on at 5 % and dayCloseOn off. sell waits for the cart, the checkout and then the stored
 * transaction count in turn, so each step has finished before the next one begins. Report figures
 * are read from the ui state once filteredTransactions reaches the expected size.
 */
package com.velrovel.souqpulse.reports

import com.velrovel.souqpulse.TestShop
import com.velrovel.souqpulse.domain.model.CartItem
import com.velrovel.souqpulse.domain.model.Expenses
import com.velrovel.souqpulse.domain.model.Product
import com.velrovel.souqpulse.domain.model.ProfitReport
import com.velrovel.souqpulse.domain.model.Transaction
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel
import com.velrovel.souqpulse.presentation.viewmodel.SalesReportPeriod
import com.velrovel.souqpulse.utils.ReceiptData
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SalesReportTest {

    @TempDir
    lateinit var home: File

    private lateinit var shop: TestShop
    private val vm get() = shop.vm

    @BeforeEach
    fun setUp() {
        shop = TestShop(home, settings = { copy(enableVat = true, vatRatePercent = 5.0, dayCloseOn = false) })
    }

    @AfterEach
    fun tearDown() {
        shop.close()
    }

    /**
     * count is the total number of stored transactions expected after this sale, across all
     * products. The newest transaction is the one with the highest id.
     */
    private suspend fun sell(p: Product, qty: Int, method: String, count: Int): Transaction {
        vm.repository.addToCart(p.id, qty)
        // checkout runs only once the line shows in the ui state and no other checkout is in
        // progress.
        shop.awaitState { it.cartItems.size == 1 && !it.isCheckoutInProgress }
        vm.checkout(method)
        shop.awaitState { it.cartItems.isEmpty() && !it.isCheckoutInProgress }
        // The transaction list can lag behind the cleared cart, so the test waits up to 10 s for
        // it to reach count entries.
        return withTimeout(10_000) { vm.repository.getAllTransactions().first { it.size == count } }
            .maxBy { it.id }
    }

    /**
     * Epoch millis of local midnight daysAgo days back; midnight(0) is the start of today.
     */
    private fun midnight(daysAgo: Long): Long =
        LocalDate.now().minusDays(daysAgo).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()

    @Test
    fun `today's report nets a return out of three sales and counts cash payouts`() = runBlocking {
        val tea = shop.product("6291000000103", "Tea", 2.0, stock = 20)
        val rice = shop.product("6291000000110", "Rice", 4.0, stock = 20)
        val oil = shop.product("6291000000127", "Oil", 10.0, stock = 20)

        val cashSale = sell(tea, 2, "CASH", 1)          // 4.000 + 0.200 VAT
        sell(rice, 1, "CARD", 2)                        // 4.000 + 0.200 VAT
        vm.addCustomer("Sara", "+968 91234567")
        // The DUE sale is made only after addCustomer has set a selected customer.
        shop.awaitState { it.selectedCustomer != null }
        sell(oil, 1, "DUE", 3)                          // 10.000 + 0.500 VAT
        val returned = CompletableDeferred<ReceiptData?>()
        // One of the two teas comes back from the cash sale, so 2.0 + 0.1 VAT = 2.1 is refunded.
        vm.processReturn(cashSale, listOf(cashSale.items.single() to 1), false, "broken") { returned.complete(it) }
        assertNotNull(withTimeout(10_000) { returned.await() })   // half of 4.200 back
        vm.repository.recordPayout(1.5, Expenses.reason(Expenses.OTHER, "cleaning"))

        vm.setSalesReportPeriod(SalesReportPeriod.TODAY)
        // Five rows: the three sales, the return and the payout.
        val today = shop.awaitState { it.filteredTransactions.size == 5 }
        // 4.2 + 4.2 + 10.5 − 2.1 = 16.8, so the return is netted out of revenue.
        assertEquals(16.8, today.reportTotalRevenue)
        // Only the three sales count as orders; the return and the payout do not.
        assertEquals(3, today.reportTotalOrdersCount)
        // 0.2 + 0.2 + 0.5 − 0.1 = 0.8.
        assertEquals(0.8, today.reportTotalVat)
        // 16.8 / 3 orders = 5.6.
        assertEquals(5.6, today.reportAvgOrderValue)
        assertEquals(1.5, today.reportTotalPayouts)

        // A range of days before today leaves everything out.
        vm.setCustomReportRange(midnight(3), midnight(1))
        // The wait also requires the period to be CUSTOM, so leftover TODAY state cannot satisfy
        // it.
        val before = shop.awaitState { it.salesReportPeriod == SalesReportPeriod.CUSTOM && it.filteredTransactions.isEmpty() }
        assertEquals(0.0, before.reportTotalRevenue)
        assertEquals(0, before.reportTotalOrdersCount)
        assertEquals(0.0, before.reportTotalVat)
        assertEquals(0.0, before.reportAvgOrderValue)
        assertEquals(0.0, before.reportTotalPayouts)

        // A range ending today takes in the whole of today.
        vm.setCustomReportRange(midnight(1), midnight(0))
        // The range ends at today's midnight yet still includes all five of today's rows, so the
        // end day is taken whole.
        val upToToday = shop.awaitState { it.salesReportPeriod == SalesReportPeriod.CUSTOM && it.filteredTransactions.size == 5 }
        assertEquals(16.8, upToToday.reportTotalRevenue)
    }

    @Test
    fun `profit takes the cost of what was sold and returned, and keeps supplier and owner money out of expenses`() {
        // Oil has no costPrice set, so its line is counted in linesWithoutCost.
        val tea = Product(id = 1, barcode = "6291000000134", name = "Tea", price = 2.0, costPrice = 1.2)
        val oil = Product(id = 2, barcode = "6291000000141", name = "Oil", price = 10.0)
        // A payout is a negative transaction whose method is "PAYOUT: " followed by the reason.
        // The reason decides whether the payout counts as an expense, an owner withdrawal or
        // neither.
        fun payout(amount: Double, reason: String) =
            Transaction(timestamp = "", subtotal = -amount, vatAmount = 0.0, totalAmount = -amount, paymentMethod = "PAYOUT: $reason")
        // The sale's subtotal is 2 × 2.0 + 10.0 = 14.0 with a 0.5 discount. VAT at 5 % of 13.5 is
        // 0.675, giving a total of 14.175.
        val txs = listOf(
            Transaction(id = 1, timestamp = "", subtotal = 14.0, vatAmount = 0.675, totalAmount = 14.175, paymentMethod = "CASH",
                items = listOf(CartItem(product = tea, quantity = 2), CartItem(product = oil, quantity = 1)), discountAmount = 0.5),
            Transaction(id = 2, timestamp = "", subtotal = -2.0, vatAmount = -0.1, totalAmount = -2.1, paymentMethod = Transaction.RETURN_METHOD,
                items = listOf(CartItem(product = tea, quantity = 1)), returnOfId = 1),
            payout(2.0, Expenses.reason(Expenses.OTHER, "cleaning")),
            payout(5.0, "Supplier: Al Noor · PUR #00001"),
            payout(3.0, Expenses.reason(Expenses.OWNER, "")),
        )

        // quickCosts is empty, so cost comes only from the products' costPrice.
        val p = ProfitReport.calculate(txs, quickCosts = emptyMap())

        assertEquals(12.0, p.goodsSales)         // 4 + 10 − 2
        assertEquals(1.2, p.goodsCost)           // 2 × 1.2 − 1 × 1.2; oil has no cost
        assertEquals(1, p.linesWithoutCost)
        // Only the cleaning payout counts as an expense; the supplier's 5.0 and the owner's 3.0
        // stay out.
        assertEquals(2.0, p.expenses)
        assertEquals(3.0, p.ownerWithdrawals)
        assertEquals(8.3, p.netProfit)           // 12 − 1.2 − 0.5 discount − 2 expenses
        // 8.3 / 12 × 100 ≈ 69.17 %.
        assertEquals(8.3 / 12.0 * 100, p.marginPercent, 1e-9)
        // Tea's quantity is net: 2 sold − 1 returned.
        assertEquals(1, p.products.single { it.name == "Tea" }.quantity)
    }
}
