/*
 * Tests recording expenses, owner cash-outs and cash-ins through PosViewModel on a TestShop, and
 * the drawer and profit figures that DueBook.periodMoney and ProfitReport.calculate derive from
 * the stored rows. done() turns each onDone callback into an awaited Boolean with a 10-second
 * timeout. tearDown closes the shop and resets the shared Expenses.shopTypes, which a settings
 * change in one test alters.
 */
package com.velrovel.souqpulse.offers

import com.velrovel.souqpulse.TestShop
import com.velrovel.souqpulse.domain.model.DueBook
import com.velrovel.souqpulse.domain.model.Expenses
import com.velrovel.souqpulse.domain.model.Product
import com.velrovel.souqpulse.domain.model.ProfitReport
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel
import com.velrovel.souqpulse.presentation.viewmodel.recordCashIn
import com.velrovel.souqpulse.presentation.viewmodel.recordCashOut
import com.velrovel.souqpulse.presentation.viewmodel.recordExpense
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DrawerMoneyTest {

    @TempDir
    lateinit var home: File

    private lateinit var shop: TestShop
    /**
     * A getter, so each test uses the shop built in its own setUp.
     */
    private val vm get() = shop.vm

    @BeforeEach
    fun setUp() {
        shop = TestShop(home)
    }

    @AfterEach
    fun tearDown() {
        shop.close()
        // shopTypes is shared state. Restoring it keeps the "Cleaning" list out of other tests.
        Expenses.shopTypes = Expenses.TYPES
    }

    /**
     * The block gets a callback that completes the deferred, and the function waits for that
     * result.
     */
    private suspend fun done(block: ((Boolean) -> Unit) -> Unit): Boolean {
        val result = CompletableDeferred<Boolean>()
        block { result.complete(it) }
        return withTimeout(10_000) { result.await() }
    }

    @Test
    fun `an expense of a shop type and a cash withdrawal are payouts the drawer figure takes off`() = runBlocking {
        // The shop's own type list, as the expense types editor saves it.
        vm.updateSettings(vm.settings.value.copy(expenseTypes = Expenses.toSetting(listOf(Expenses.RENT, "Cleaning"))))
        // Polls until the settings change reaches Expenses.shopTypes, so the expense below uses a
        // type that is already known.
        withTimeout(10_000) { while ("Cleaning" !in Expenses.shopTypes) delay(10) }

        val tea = Product(barcode = "6291000000103", name = "Tea", price = 10.0, stockQuantity = 5, vatPercent = 0.0)
        vm.repository.addToCart(vm.repository.addProduct(tea))
        // Waits for the cart to hold the item, then for checkout to empty it and finish, before
        // the sale is read back.
        withTimeout(10_000) { vm.uiState.first { it.cartItems.size == 1 } }
        vm.checkout("CASH")
        withTimeout(10_000) { vm.uiState.first { it.cartItems.isEmpty() && !it.isCheckoutInProgress } }
        val sale = vm.repository.getAllTransactions().first().single()

        assertTrue(done { vm.recordExpense("Cleaning", "floor wash", 3.0, onDone = it) })
        assertTrue(done { vm.recordCashOut(2.0, "owner", onDone = it) })
        assertTrue(done { vm.recordCashIn(5.0, "float", onDone = it) })

        // The sale, the expense and the cash-out make 3 transactions. The cash-in is stored as a
        // due payment instead, as the next lines show.
        val txs = withTimeout(10_000) { vm.repository.getAllTransactions().first { it.size == 3 } }
        val expense = txs.single { it.isPayout && !Expenses.isOwnerWithdrawal(it) }
        assertEquals("Cleaning", Expenses.typeOf(expense))
        assertEquals("floor wash", Expenses.detailOf(expense))
        assertEquals(-3.0, expense.totalAmount)
        val withdrawal = txs.single { Expenses.isOwnerWithdrawal(it) }
        assertEquals(-2.0, withdrawal.totalAmount)

        val payments = vm.repository.getDuePayments().first()
        assertEquals(listOf(DueBook.CASH_IN_ID to 5.0), payments.map { it.customerId to it.amount })

        // The figures the reports derive from the same rows.
        val day = DueBook.periodMoney(txs, payments, 0L)
        assertEquals(5.0, day.payouts)
        assertEquals(5.0, day.cashIn)
        assertEquals(sale.totalAmount + 5.0 - 5.0, day.expectedCash)
        val profit = ProfitReport.calculate(txs)
        // The report keeps the 3 of expenses apart from the 2 of owner withdrawal, and groups
        // expenses by type.
        assertEquals(3.0, profit.expenses)
        assertEquals(2.0, profit.ownerWithdrawals)
        assertEquals(listOf("Cleaning" to 3.0), profit.expensesByType)
    }

    @Test
    fun `a zero or unreadable amount is refused and stores nothing`() = runBlocking {
        // The collector starts before the calls, and only the first message is awaited.
        val notice = async(start = CoroutineStart.UNDISPATCHED) { vm.messages.first() }

        // Zero, NaN and a negative amount are each refused.
        assertFalse(done { vm.recordCashOut(0.0, "", onDone = it) })
        assertFalse(done { vm.recordExpense(Expenses.RENT, "", Double.NaN, onDone = it) })
        assertFalse(done { vm.recordCashIn(-1.0, "", onDone = it) })

        assertEquals("Enter an amount above zero", withTimeout(5_000) { notice.await() })
        assertTrue(vm.repository.getAllTransactions().first().isEmpty())
        assertTrue(vm.repository.getDuePayments().first().isEmpty())
    }
}
