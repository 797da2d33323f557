/*
 * Drives supplier purchases, payments, returns and old balances through PosViewModel. It checks
 * stock, PurchaseStore records, the SupplierBook balance and ledger, and the payout transactions.
 * The class runs on one instance, so setHome can set user.home once before every test and
 * restoreHome can set it back after all of them. Each test still gets its own database file and
 * its own supplier name, so one test's records never match another's filters. View-model calls
 * report back through callbacks, and done() turns each callback into a deferred that the test
 * awaits under a timeout.
 */
package com.velrovel.souqpulse.purchases

import com.velrovel.souqpulse.TestShop
import com.velrovel.souqpulse.domain.model.Purchase
import com.velrovel.souqpulse.domain.model.PurchaseLine
import com.velrovel.souqpulse.domain.model.Supplier
import com.velrovel.souqpulse.domain.model.SupplierBook
import com.velrovel.souqpulse.domain.model.SupplierReturn
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel
import com.velrovel.souqpulse.utils.PurchaseStore
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInfo
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.io.TempDir

/**
 * The purchase book keeps its files where user.home pointed when it was first used, so the tests
 * share one home; each test has its own database and its own supplier.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SupplierPurchaseTest {

    /**
     * Filled in setHome from the temporary directory, and then shared by every test.
     */
    private lateinit var home: File

    private lateinit var oldHome: String
    private lateinit var shop: TestShop
    private val vm get() = shop.vm

    @BeforeAll
    fun setHome(@TempDir dir: File) {
        home = dir
        // The previous home is kept so restoreHome can put it back.
        oldHome = System.getProperty("user.home")
        System.setProperty("user.home", home.path)
    }

    @AfterAll
    fun restoreHome() {
        System.setProperty("user.home", oldHome)
    }

    @BeforeEach
    fun setUp(info: TestInfo) {
        // The database name comes from the hash of the test method's name, so each test writes to
        // its own file.
        shop = TestShop(home, dbName = "pos-${info.testMethod.get().name.hashCode()}.db", ownHome = false, quiet = false)
    }

    @AfterEach
    fun tearDown() {
        shop.close()
    }

    private fun done(): Pair<CompletableDeferred<Boolean>, (Boolean) -> Unit> {
        val d = CompletableDeferred<Boolean>()
        // The callback completes the deferred with the reported result and returns Unit to fit
        // (Boolean) -> Unit; completing it a second time has no effect.
        return d to { ok: Boolean -> d.complete(ok); Unit }
    }

    /**
     * Supplier payouts are told apart from sales by this paymentMethod prefix followed by the
     * company name.
     */
    private suspend fun payouts(company: String) = vm.repository.getAllTransactions().first()
        .filter { it.paymentMethod.startsWith("PAYOUT: Supplier payment: $company") }

    @Test
    fun `a purchase, a part payment and a supplier return move stock, the balance and the ledger`() = runBlocking {
        val company = "Al Noor Trading"
        val tea = shop.product("6291000000011", "Tea", 1.5, stock = 10)
        // Cost is 4 × 1.0 + 3 × 2.0 = 10.0, and since nothing is paid now the whole 10.0 is owed.
        val bill = Purchase(
            supplierCompany = company, sellerName = "Omar",
            items = listOf(
                PurchaseLine(productId = tea.id, barcode = tea.barcode, name = "Tea", quantity = 4, unitCost = 1.0, sellPrice = 1.5),
                PurchaseLine(barcode = "6291000000097", name = "Sugar", quantity = 3, unitCost = 2.0, sellPrice = 2.5),
            ),
            paidNow = 0.0,
        )
        val saved = CompletableDeferred<Pair<Purchase, File>>()
        vm.savePurchase(bill) { p, pdf -> saved.complete(p to pdf) }
        val (stored, pdf) = withTimeout(20_000) { saved.await() }

        assertTrue(pdf.isFile && pdf.length() > 0)
        // Tea had 10 in stock, and 4 bought make 14.
        assertEquals(14, shop.stock(tea.id))
        // Sugar had no productId, so the purchase is expected to create it from its barcode with 3
        // in stock and the line's sell price.
        val sugar = vm.repository.getProductByBarcode("6291000000097")!!
        assertEquals(3, sugar.stockQuantity)
        assertEquals(2.5, sugar.price)
        assertEquals(10.0, PurchaseStore.find(stored.id)!!.totalCost)

        val (paid, onPaid) = done()
        vm.paySupplier(company, 4.0, "CASH", "first", 0L, onPaid)
        assertTrue(withTimeout(10_000) { paid.await() })
        val payment = PurchaseStore.payments().single { it.supplierCompany == company }
        assertEquals(4.0, payment.amount)
        // The cash payment also appears as a sale transaction with a negative total.
        assertEquals(listOf(-4.0), payouts(company).map { it.totalAmount })

        val (returned, onReturned) = done()
        vm.returnToSupplier(SupplierReturn(
            supplierCompany = company, purchaseId = stored.id,
            items = listOf(PurchaseLine(productId = tea.id, barcode = tea.barcode, name = "Tea", quantity = 1, unitCost = 1.0)),
        ), onReturned)
        assertTrue(withTimeout(10_000) { returned.await() })
        // Returning one tea takes stock from 14 to 13.
        assertEquals(13, shop.stock(tea.id))

        val bills = PurchaseStore.getAll(); val pays = PurchaseStore.payments(); val rets = PurchaseStore.returns()
        // Balance is 10.0 billed − 4.0 paid − 1 × 1.0 returned = 5.0.
        assertEquals(5.0, SupplierBook.balance(company, bills, pays, rets))
        val ledger = SupplierBook.history(company, bills, pays, rets)
        // Compared as (isPayment, isReturn, amount); the return entry is expected with both flags
        // set.
        assertEquals(
            setOf(Triple(false, false, 10.0), Triple(true, false, 4.0), Triple(true, true, 1.0)),
            ledger.map { Triple(it.isPayment, it.isReturn, it.amount) }.toSet(),
        )
    }

    @Test
    fun `paying a supplier more than is owed is refused and records nothing`() = runBlocking {
        val company = "Gulf Foods"
        val (added, onAdded) = done()
        vm.addOldBalance(Supplier(company, "", ""), 5.0, onAdded)
        assertTrue(withTimeout(10_000) { added.await() })
        assertEquals(5.0, SupplierBook.balance(company, PurchaseStore.getAll(), PurchaseStore.payments(), PurchaseStore.returns()))

        // UNDISPATCHED starts listening to messages before paySupplier runs, so the refusal notice
        // cannot be emitted before anyone is collecting.
        val notice = async(start = CoroutineStart.UNDISPATCHED) { vm.messages.first() }
        val (paid, onPaid) = done()
        // 6.0 is more than the 5.0 owed.
        vm.paySupplier(company, 6.0, "CASH", "", 0L, onPaid)

        assertFalse(withTimeout(10_000) { paid.await() })
        assertEquals("More than you owe this supplier", withTimeout(5_000) { notice.await() })
        assertTrue(PurchaseStore.payments().none { it.supplierCompany == company })
        assertTrue(payouts(company).isEmpty())
    }

    @Test
    fun `deleting a cash supplier payment takes its payout out of the drawer`() = runBlocking {
        val company = "Sea Line"
        val (added, onAdded) = done()
        vm.addOldBalance(Supplier(company, "", ""), 8.0, onAdded)
        assertTrue(withTimeout(10_000) { added.await() })
        // The old balance is stored as a bill for the company, and its id ties the payment to that
        // bill.
        val billId = PurchaseStore.getAll().single { it.supplierCompany == company }.id
        val (paid, onPaid) = done()
        vm.paySupplier(company, 3.0, "CASH", "part", billId, onPaid)
        assertTrue(withTimeout(10_000) { paid.await() })
        assertEquals(1, payouts(company).size)

        val payment = PurchaseStore.payments().single { it.supplierCompany == company }
        val (deleted, onDeleted) = done()
        // The entry kind is passed as the text "payment" together with the record's id.
        vm.deleteSupplierEntry("payment", payment.id, onDeleted)

        assertTrue(withTimeout(10_000) { deleted.await() })
        assertTrue(PurchaseStore.payments().none { it.supplierCompany == company })
        // Deleting the payment removes both its PurchaseStore record and its payout transaction.
        assertTrue(payouts(company).isEmpty())
    }
}
