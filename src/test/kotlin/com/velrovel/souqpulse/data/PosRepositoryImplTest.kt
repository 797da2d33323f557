/*
 * Tests PosRepositoryImpl directly against a Room database in a fresh temporary folder. It covers
 * checkout, refused checkout of a stale cart, returns, due payments and per-branch stock. setUp
 * opens the database and tearDown closes it. The helpers product, stock, sale and checkoutCart
 * wrap repository calls so each test reads as a shop scenario. The tests show the product's
 * stockQuantity holds the main store quantity plus the positive branch quantities.
 */
package com.velrovel.souqpulse.data

import androidx.room.Room
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import com.velrovel.souqpulse.data.local.SouqPulseDatabase
import com.velrovel.souqpulse.data.repository.PosRepositoryImpl
import com.velrovel.souqpulse.domain.model.BranchStock
import com.velrovel.souqpulse.domain.model.Product
import com.velrovel.souqpulse.domain.model.Transaction
import com.velrovel.souqpulse.domain.repository.CartChangedException
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Nested
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class PosRepositoryImplTest {

    @TempDir
    lateinit var dir: File

    private lateinit var db: SouqPulseDatabase
    private lateinit var repo: PosRepositoryImpl

    // Opened as the program opens ~/.souqpulse/souqpulse_pos.db: no factory is passed, so Room
    // finds SouqPulseDatabase_Impl by its name.
    private fun open(): SouqPulseDatabase =
        Room.databaseBuilder<SouqPulseDatabase>(name = File(dir, "souqpulse_pos.db").path)
            .setDriver(BundledSQLiteDriver())
            .setQueryCoroutineContext(Dispatchers.IO)
            .build()

    @BeforeEach
    fun setUp() {
        db = open()
        repo = PosRepositoryImpl(db)
    }

    @AfterEach
    fun tearDown() {
        db.close()
    }

    /**
     * The barcode is built from the name, so each name used in a test gets its own barcode. The
     * new product's id is returned.
     */
    private suspend fun product(name: String, price: Double, stock: Int, cost: Double = 0.0): Long =
        repo.addProduct(Product(barcode = "B-$name", name = name, price = price, stockQuantity = stock, costPrice = cost))

    /**
     * Reads the product back from the database; !! fails the test if it is gone.
     */
    private suspend fun stock(id: Long): Int = repo.getProductById(id)!!.stockQuantity

    /**
     * single fails if the id is missing or appears twice.
     */
    private suspend fun sale(id: Long): Transaction = repo.getAllTransactions().first().single { it.id == id }

    /** Sells everything in the active cart at branch [branchId]. */
    private suspend fun checkoutCart(branchId: Long = 0L, stockBranchId: Long = -1L): Long {
        val cart = repo.getActiveCartItems().first()
        val subtotal = cart.sumOf { it.totalPrice }
        return repo.checkout(
            subtotal = subtotal, vatAmount = 0.0, totalAmount = subtotal, paymentMethod = "CASH",
            customerId = null, pointsRedeemed = 0, pointsEarned = 0, cartItems = cart,
            cashierName = "Ali", branchId = branchId, stockBranchId = stockBranchId,
        )
    }

    @Test
    fun `checkout stores the sale and its lines, lowers stock and empties the cart`() = runBlocking {
        val tea = product("Tea", 1.5, stock = 10, cost = 1.0)
        val rice = product("Rice", 4.0, stock = 5, cost = 3.0)
        product("Salt", 0.5, stock = 7)
        repo.addToCart(tea, 2)
        repo.addToCart(rice, 1)

        // Tea 2 × 1.5 plus Rice 4.0 gives 7.0. Salt is never added, so it only shows that other
        // products are left alone.
        val id = checkoutCart()

        val stored = sale(id)
        assertEquals(7.0, stored.totalAmount)
        assertEquals("CASH", stored.paymentMethod)
        assertEquals(listOf(Triple("Tea", 2, 1.5), Triple("Rice", 1, 4.0)),
            stored.items.map { Triple(it.product.name, it.quantity, it.unitPrice) })
        // Each sold line's product carries its cost price, 1.0 and 3.0.
        assertEquals(listOf(1.0, 3.0), stored.items.map { it.product.costPrice })
        assertEquals(8, stock(tea))
        assertEquals(4, stock(rice))
        assertTrue(repo.getActiveCartItems().first().isEmpty())

        // The file opens again and passes Room's schema check, with the sale still in it.
        db.close()
        db = open()
        repo = PosRepositoryImpl(db)
        assertEquals(2, sale(id).items.size)
    }

    @Test
    fun `checkout of lines no longer in the cart stores nothing`() = runBlocking {
        val tea = product("Tea", 1.5, stock = 10)
        repo.addToCart(tea, 2)
        val cart = repo.getActiveCartItems().first()
        // Removing the line makes the list held in cart stale. The checkout must throw
        // CartChangedException and leave no sale and no change in stock.
        repo.removeCartItem(cart.single().id)

        assertFailsWith<CartChangedException> {
            // The arguments by position are subtotal, VAT, total, method, customer, points
            // redeemed, points earned and the lines. The branch arguments keep their defaults.
            repo.checkout(3.0, 0.0, 3.0, "CASH", null, 0, 0, cart)
        }

        assertTrue(repo.getAllTransactions().first().isEmpty())
        assertEquals(10, stock(tea))
    }

    @Nested
    inner class Returns {

        @Test
        fun `a return is a negative sale linked to the original, restocks and keeps the sale as it was`() = runBlocking {
            val tea = product("Tea", 1.5, stock = 10, cost = 1.0)
            repo.addToCart(tea, 3)
            // The note set on the cart line shows up on the return line after the return reason,
            // as "damaged · S/N: X9".
            repo.updateCartItemNote(repo.getActiveCartItems().first().single().id, "S/N: X9")
            val original = sale(checkoutCart())

            // Two of the three units are returned with refund amounts chosen by the caller. The
            // stored return holds them as negatives: −3.0 subtotal and −3.15 total.
            val returnId = repo.recordReturn(
                original, listOf(original.items.single() to 2),
                refundSubtotal = 3.0, refundVat = 0.15, refundTotal = 3.15,
                method = Transaction.RETURN_METHOD, cashierName = "Ali", branchId = 0L, reason = "damaged",
            )

            val ret = sale(returnId)
            assertTrue(ret.isReturn)
            assertEquals(original.id, ret.returnOfId)
            assertEquals(-3.15, ret.totalAmount)
            assertEquals(-3.0, ret.subtotal)
            val line = ret.items.single()
            assertEquals(2, line.quantity)
            assertEquals("damaged · S/N: X9", line.note)
            assertEquals(1.0, line.product.costPrice)
            // Stock goes from 10 to 7 with the sale and up to 9 with the return of 2, while the
            // original line still reads 3.
            assertEquals(9, stock(tea))
            assertEquals(3, sale(original.id).items.single().quantity)
            assertTrue(repo.getActiveCartItems().first().isEmpty())
        }

        @Test
        fun `returned units go back to the return's branch`() = runBlocking {
            val tea = product("Tea", 1.5, stock = 10)
            // 4 in the main store and 6 at branch 2 set the product total to 10.
            repo.setBranchStock(tea, mainQty = 4, perBranch = mapOf(2L to 6))
            repo.addToCart(tea, 4)
            val original = sale(checkoutCart(branchId = 2L))

            // The return is made at branch 3, not at the sale's branch 2.
            repo.recordReturn(original, listOf(original.items.single() to 1), 1.5, 0.0, 1.5,
                Transaction.RETURN_METHOD, "Ali", branchId = 3L)

            // Branch 2 keeps 6 − 4 = 2, branch 3 gains the returned unit, and the product total is
            // 10 − 4 + 1 = 7.
            assertEquals(
                listOf(BranchStock(tea, 2L, 2), BranchStock(tea, 3L, 1)),
                repo.getBranchStock().first().sortedBy { it.branchId },
            )
            assertEquals(7, stock(tea))
        }
    }

    @Nested
    inner class DuePayments {

        @Test
        fun `a due payment is rounded to three decimals and listed newest first`() = runBlocking {
            // This payment fixes every field, including a timestamp of 1,000 ms. The next one
            // leaves them at their defaults and takes the current time, so it is listed first.
            repo.recordDuePayment(customerId = 5L, amount = 1.2345, cashierName = "Ali",
                note = "cash", branchId = 2L, timestampMillis = 1_000L)
            val before = System.currentTimeMillis()
            repo.recordDuePayment(customerId = 5L, amount = 2.0)

            val ledger = repo.getDuePayments().first()

            // 1.2345 is stored as 1.235.
            assertEquals(listOf(2.0, 1.235), ledger.map { it.amount })
            assertTrue(ledger[0].timestampMillis >= before)
            val first = ledger[1]
            assertEquals(5L, first.customerId)
            assertEquals(1_000L, first.timestampMillis)
            assertEquals("Ali", first.cashierName)
            assertEquals("cash", first.note)
            assertEquals(2L, first.branchId)
        }

        @Test
        fun `deleting a sale removes its lines and the payments made at its invoice`() = runBlocking {
            val tea = product("Tea", 1.5, stock = 10)
            repo.addToCart(tea, 1)
            val id = checkoutCart()
            // The first payment's note follows the invoice pattern, so id 7 would give "Paid at
            // invoice #000007". After the delete only the plain "cash" payment remains.
            repo.recordDuePayment(5L, 1.5, note = String.format(java.util.Locale.US, "Paid at invoice #%06d", id))
            repo.recordDuePayment(5L, 4.0, note = "cash")

            repo.deleteTransactions(listOf(id), paidAtInvoice = listOf(id))

            assertTrue(repo.getAllTransactions().first().isEmpty())
            assertEquals(listOf("cash"), repo.getDuePayments().first().map { it.note })
        }
    }

    @Nested
    inner class BranchStocks {

        @Test
        fun `an inventory count keeps positive branch quantities and totals them on the product`() = runBlocking {
            val tea = product("Tea", 1.5, stock = 10)

            // Branch 0 and branch 2's −3 are left out, and only branch 4's 6 is kept. The product
            // total becomes 5 + 6 = 11, so the earlier stock of 10 is replaced.
            repo.setBranchStock(tea, mainQty = 5, perBranch = mapOf(0L to 9, 2L to -3, 4L to 6))

            assertEquals(listOf(BranchStock(tea, 4L, 6)), repo.getBranchStock().first())
            assertEquals(11, stock(tea))
        }

        @Test
        fun `a sale takes stock from the invoice branch, or from the branch given, never below zero`() = runBlocking {
            val tea = product("Tea", 1.5, stock = 20)
            // The product total starts at 10 + 3 + 5 = 18.
            repo.setBranchStock(tea, mainQty = 10, perBranch = mapOf(2L to 3, 4L to 5))

            repo.addToCart(tea, 1)
            checkoutCart(branchId = 2L)
            repo.addToCart(tea, 4)
            checkoutCart(branchId = 2L)
            repo.addToCart(tea, 2)
            checkoutCart(branchId = 2L, stockBranchId = 4L)
            repo.addToCart(tea, 1)
            checkoutCart(branchId = 4L, stockBranchId = 0L)

            // Branch 2 goes from 3 to 2, and the 4-unit sale then leaves it at 0, not −2, so it
            // drops from the list. Branch 4 loses 2 only in the sale that names it, and
            // stockBranchId 0 leaves it alone. The total is 18 − 8 = 10.
            assertEquals(listOf(BranchStock(tea, 4L, 3)), repo.getBranchStock().first())
            assertEquals(10, stock(tea))
        }

        @Test
        fun `stock received into a branch adds to that branch, into the main store only to the product`() = runBlocking {
            val tea = product("Tea", 1.5, stock = 2)

            repo.receiveStock(tea, quantity = 5, unitCost = 1.1, sellPrice = 1.6, branchId = 3L)
            repo.receiveStock(tea, quantity = 4, unitCost = 1.1, sellPrice = 1.6, branchId = 0L)

            // 5 received into branch 3 appears in the branch list, while 4 into branch 0 only
            // raises the product total: 2 + 5 + 4 = 11. The sell price becomes 1.6.
            assertEquals(listOf(BranchStock(tea, 3L, 5)), repo.getBranchStock().first())
            val p = repo.getProductById(tea)!!
            assertEquals(11, p.stockQuantity)
            assertEquals(1.6, p.price)
        }
    }
}
