/*
 * Runs customer credit scenarios through PosViewModel on a TestShop. Sales go through the view
 * model's cart and checkout. Amounts owed come from vm.dues, keyed by customer id, and ledgers are
 * rebuilt with DueBook from the stored transactions and due payments. The cases cover part
 * payment, oldest-bill-first allocation, balances owed from before, loyalty points, default
 * customer details, reminders, and the statement and reminder files.
 */
package com.velrovel.souqpulse.customers

import com.velrovel.souqpulse.TestShop
import com.velrovel.souqpulse.domain.model.Customer
import com.velrovel.souqpulse.domain.model.DueBook
import com.velrovel.souqpulse.domain.model.DueReminders
import com.velrovel.souqpulse.domain.model.PreviousDues
import com.velrovel.souqpulse.domain.model.Product
import com.velrovel.souqpulse.presentation.viewmodel.PosUiState
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel
import com.velrovel.souqpulse.presentation.viewmodel.addPreviousDue
import com.velrovel.souqpulse.presentation.viewmodel.markCustomerReminded
import com.velrovel.souqpulse.presentation.viewmodel.setCustomerDueDate
import com.velrovel.souqpulse.presentation.viewmodel.takeDuePayment
import com.velrovel.souqpulse.utils.CurrencyUtils
import java.io.File
import java.time.LocalDate
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class CustomerDuesTest {

    @TempDir
    lateinit var home: File

    private lateinit var shop: TestShop
    /**
     * A getter, so each use reads the view model of the shop built for the current test.
     */
    private val vm get() = shop.vm

    @BeforeEach
    fun setUp() {
        // No VAT here, so totals are the prices.
        shop = TestShop(home, settings = { copy(enableVat = false) })
    }

    @AfterEach
    fun tearDown() {
        shop.close()
    }

    /**
     * A customer missing from dues counts as owing 0.0. The flow is awaited until the predicate
     * holds, and the value is then read from the matching map.
     */
    private suspend fun awaitDue(customerId: Long, what: (Double) -> Boolean): Double =
        withTimeout(10_000) { vm.dues.first { what(it[customerId] ?: 0.0) } }[customerId] ?: 0.0

    /**
     * Waits until the customer list contains this id in a form that passes the check, so changes
     * made by an earlier view-model call are visible.
     */
    private suspend fun customer(id: Long, what: (Customer) -> Boolean = { true }): Customer =
        shop.awaitState { s -> s.customersList.any { it.id == id && what(it) } }.customersList.first { it.id == id }

    /** Adds a customer (who becomes the sale's customer) and waits for it. */
    private suspend fun addCustomer(name: String, phone: String): Customer {
        // The earlier selection is noted so the wait does not return a customer picked before.
        val before = vm.uiState.value.selectedCustomer?.id
        vm.addCustomer(name, phone)
        return shop.awaitState { it.selectedCustomer != null && it.selectedCustomer?.id != before }.selectedCustomer!!
    }

    /** Rings up [p] for the customer on [method] and waits until the sale is stored. */
    private suspend fun sell(c: Customer, p: Product, method: String, points: Int = 0): PosUiState {
        // The transaction count before checkout lets the later wait spot the new sale. The
        // returned state is the cart from before checkout, which holds the discount, total and
        // points the points test checks.
        val count = vm.repository.getAllTransactions().first().size
        vm.selectCustomer(c)
        vm.repository.addToCart(p.id, 1)
        if (points > 0) vm.setRedeemedPoints(points)
        // Checkout starts only once the customer, the single cart line and the redeemed points are
        // all in the state.
        val cart = shop.awaitState { s -> s.selectedCustomer?.id == c.id && s.cartItems.size == 1 && s.pointsRedeemed == points }
        vm.checkout(method)
        withTimeout(10_000) { vm.repository.getAllTransactions().first { it.size == count + 1 } }
        // Waiting for the cart to empty and checkout to end keeps the next sale from overlapping
        // this one.
        shop.awaitState { it.cartItems.isEmpty() && !it.isCheckoutInProgress }
        return cart
    }

    @Test
    fun `a credit sale, a part payment, the remaining due and the customer's ledger`() = runBlocking {
        val phone = shop.product("6291000000103", "Phone case", 10.0, stock = 50)
        val sara = addCustomer("Sara", "+968 91234567")
        val other = addCustomer("Omar", "+968 92345678")

        sell(sara, phone, DueBook.METHOD)
        // A credit sale on DueBook.METHOD of a 10.0 item leaves 10.0 owed. Paying 4.0 by card
        // leaves 6.0, and the other customer has no entry at all.
        assertEquals(10.0, awaitDue(sara.id) { it > 0.0 })

        vm.takeDuePayment(sara.id, 4.0, DueBook.CARD, "first part")
        assertEquals(6.0, awaitDue(sara.id) { it < 10.0 })
        assertFalse(other.id in vm.dues.value)

        val txs = vm.repository.getAllTransactions().first()
        val payments = vm.repository.getDuePayments().first()
        // The ledger holds the bill with 6.0 left and the 4.0 payment, whose way reads back as
        // CARD.
        val ledger = DueBook.history(sara.id, txs, payments)
        val bill = ledger.single { !it.isPayment }
        assertEquals(6.0, bill.left)
        val paid = ledger.single { it.isPayment }
        assertEquals(4.0, paid.amount)
        assertEquals(DueBook.CARD, DueBook.wayOf(payments.single()))
    }

    @Test
    fun `a payment settles the customer's oldest credit bill first`() = runBlocking {
        val case = shop.product("6291000000110", "Case", 5.0, stock = 50)
        val cable = shop.product("6291000000127", "Cable", 3.0, stock = 50)
        val sara = addCustomer("Sara", "+968 91234567")
        sell(sara, case, DueBook.METHOD)
        sell(sara, cable, DueBook.METHOD)
        awaitDue(sara.id) { it == 8.0 }

        // Bills of 5.0 and then 3.0 make 8.0 owed. The 6.0 payment clears the older 5.0 bill and
        // puts 1.0 on the newer one, so 3.0 − 1.0 = 2.0 is left.
        vm.takeDuePayment(sara.id, 6.0, DueBook.CASH)
        assertEquals(2.0, awaitDue(sara.id) { it < 8.0 })

        val txs = vm.repository.getAllTransactions().first()
        val alloc = DueBook.allocate(txs, vm.repository.getDuePayments().first())
        val older = txs.single { it.totalAmount == 5.0 }
        val newer = txs.single { it.totalAmount == 3.0 }
        assertEquals(0.0, alloc.getValue(older.id).left)
        assertEquals(2.0, alloc.getValue(newer.id).left)
    }

    @Test
    fun `money paid beyond the credit bills comes off the balance owed from before`() = runBlocking {
        val cable = shop.product("6291000000172", "Cable", 3.0, stock = 50)
        val omar = addCustomer("Omar", "+968 92345678")
        // A 4.5 balance from before plus a 3.0 credit bill make 7.5 owed. Paying 5.0 clears the
        // bill's 3.0 first, and the other 2.0 comes off the old balance: 4.5 − 2.0 = 2.5.
        vm.addPreviousDue(omar.id, 4.5, "old notebook")
        assertEquals(4.5, awaitDue(omar.id) { it > 0.0 })
        sell(omar, cable, DueBook.METHOD)
        assertEquals(7.5, awaitDue(omar.id) { it > 4.5 })

        vm.takeDuePayment(omar.id, 5.0, DueBook.CASH)

        assertEquals(2.5, awaitDue(omar.id) { it < 7.5 })
        assertEquals(2.5, PreviousDues.byCustomer[omar.id])
        val txs = vm.repository.getAllTransactions().first()
        val bill = txs.single { it.paymentMethod == DueBook.METHOD }
        assertEquals(0.0, DueBook.allocate(txs, vm.repository.getDuePayments().first()).getValue(bill.id).left)
    }

    @Test
    fun `points are earned on the whole total and redeemed at 100 a unit on a later sale`() = runBlocking {
        val radio = shop.product("6291000000134", "Radio", 12.5, stock = 50)
        val tea = shop.product("6291000000141", "Tea", 3.0, stock = 50)
        val sara = addCustomer("Sara", "+968 91234567")

        sell(sara, radio, "CASH")
        // The 12.5 sale earns 12 points, and the later 2.88 total earns 2, one point per whole
        // unit in both cases.
        val earned = customer(sara.id) { it.pointsBalance > 0 }
        assertEquals(12, earned.pointsBalance)

        // Redeeming 12 points at 100 a unit takes 0.12 off the 3.0 tea, leaving 2.88. The balance
        // ends at 12 − 12 + 2 = 2.
        val cart = sell(earned, tea, "CASH", points = 12)
        assertEquals(0.12, cart.discountAmount)
        assertEquals(2.88, cart.totalAmount)
        assertEquals(2, cart.pointsEarned)
        assertEquals(2, customer(sara.id) { it.pointsBalance != 12 }.pointsBalance)
        val later = vm.repository.getAllTransactions().first().single { it.totalAmount == 2.88 }
        assertEquals(12, later.pointsRedeemed)
    }

    @Test
    fun `a customer added with a blank name is stored under the default name`() = runBlocking {
        // A blank name and an empty phone are replaced by the defaults, both in the selected
        // customer and in the stored list.
        val added = addCustomer("   ", "")
        assertEquals("Valued Customer", added.name)
        assertEquals("+968 00000000", added.phone)
        assertEquals("Valued Customer", customer(added.id).name)
    }

    @Test
    fun `a customer past their pay-by date is due a reminder until reminded today`() = runBlocking {
        val phone = shop.product("6291000000158", "Phone case", 7.5, stock = 50)
        val sara = addCustomer("Sara", "+968 91234567")
        sell(sara, phone, DueBook.METHOD)
        awaitDue(sara.id) { it > 0.0 }
        val today = LocalDate.now()

        // A pay-by date two days back makes the customer late. dueToday takes the customers, the
        // dues map, today's date and the repeat interval from settings.
        vm.setCustomerDueDate(sara.id, today.minusDays(2).toString())
        val late = customer(sara.id) { it.dueDate.isNotBlank() }
        val repeat = vm.settings.value.dueRemindRepeatDays
        assertEquals(listOf(sara.id), DueReminders.dueToday(listOf(late), vm.dues.value, today, repeat).map { it.id })
        // The reminder text is expected to contain the 7.5 owed, formatted with the shop's
        // currency.
        assertTrue(vm.dueReminderText(late).contains(CurrencyUtils.formatAmount(7.5, vm.settings.value.currencySymbol)))

        // Once today is recorded as the reminder date, the same call returns no one.
        vm.markCustomerReminded(sara.id, today.toString())
        val reminded = customer(sara.id) { it.lastRemindedDate.isNotBlank() }
        assertTrue(DueReminders.dueToday(listOf(reminded), vm.dues.value, today, repeat).isEmpty())
    }

    @Test
    fun `the statement PDF and the reminder card are written for a customer who owes`() = runBlocking {
        val phone = shop.product("6291000000165", "Phone case", 9.0, stock = 50)
        val sara = addCustomer("Sara", "+968 91234567")
        sell(sara, phone, DueBook.METHOD)
        // 9.0 minus the 2.0 payment leaves 7.0 owed before the files are made.
        vm.takeDuePayment(sara.id, 2.0, DueBook.CASH)
        awaitDue(sara.id) { it == 7.0 }

        val pdf = vm.dueStatementPdf(sara.id)!!
        // A PDF file starts with the four bytes "%PDF".
        assertTrue(pdf.readBytes().take(4).toByteArray().decodeToString() == "%PDF")
        val card = vm.dueReminderCard(sara.id)
        assertTrue(card.length() > 0 && card.name.endsWith(".png"))
    }
}
