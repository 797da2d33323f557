/*
 * Checks a used-goods purchase from start to take-back. buyUsedItems stores the buy with the
 * cashier's name and a cash flag, puts each item into stock under USED_ITEMS_CATEGORY, and records
 * a negative payout for the total. takeBackUsedBuy then marks the buy returned, sets that stock to
 * zero and removes the payout, and it refuses a second take-back. For each test UsedBuyStore.dir
 * is pointed at the directory TestShop supplies, and it is restored afterwards.
 */
package com.velrovel.souqpulse.service

import com.velrovel.souqpulse.TestShop
import com.velrovel.souqpulse.domain.model.Expenses
import com.velrovel.souqpulse.domain.model.Transaction
import com.velrovel.souqpulse.domain.model.USED_ITEMS_CATEGORY
import com.velrovel.souqpulse.domain.model.UsedBuy
import com.velrovel.souqpulse.domain.model.UsedBuyIdTypes
import com.velrovel.souqpulse.domain.model.UsedBuyItem
import com.velrovel.souqpulse.domain.model.UsedPay
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel
import com.velrovel.souqpulse.presentation.viewmodel.buyUsedItems
import com.velrovel.souqpulse.presentation.viewmodel.findUsedBuy
import com.velrovel.souqpulse.presentation.viewmodel.takeBackUsedBuy
import com.velrovel.souqpulse.utils.UsedBuyStore
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class UsedBuyTest {

    @TempDir
    lateinit var home: File

    private lateinit var oldBuysDir: File
    private lateinit var shop: TestShop
    private val vm get() = shop.vm

    @BeforeEach
    fun setUp() {
        oldBuysDir = UsedBuyStore.dir
        shop = TestShop(home, settings = { copy(cashierName = "Huda") }) { UsedBuyStore.dir = it }
    }

    @AfterEach
    fun tearDown() {
        shop.close()
        UsedBuyStore.dir = oldBuysDir
    }

    /**
     * Takes the first emission of the transactions flow and keeps only entries with isPayout set;
     * the seller's payment is among them.
     */
    private suspend fun payouts(): List<Transaction> =
        vm.repository.getAllTransactions().first().filter { it.isPayout }

    /** Two phones bought for cash from one seller, both into stock. */
    private suspend fun buyTwoPhones(): UsedBuy = vm.buyUsedItems(
        UsedBuy(sellerName = "Khalid Al Amri", sellerPhone = "92345678", idType = UsedBuyIdTypes.CIVIL_ID,
            idNumber = "12345678", idFrontPath = "/ids/front.jpg", idBackPath = "/ids/back.jpg", payWay = UsedPay.CASH),
        listOf(
            UsedBuyItem(name = "iPhone 12", serial = "356789104567890", condition = "Good", price = 120.0, sellPrice = 150.0, toStock = true),
            UsedBuyItem(name = "Galaxy S21", serial = "351234567890123", quantity = 1, price = 80.0, sellPrice = 99.0, toStock = true),
        ),
    )

    @Test
    fun `a used buy puts its items in stock, pays the seller from the drawer and is stored until returned`() = runBlocking {
        // The buy reaches the store and stock before buyUsedItems returns, so nothing here is
        // awaited.
        val saved = buyTwoPhones()

        assertEquals("Huda", saved.boughtBy)
        assertTrue(saved.paidFromCash)
        // The total is the sum of the buying prices, 120.0 + 80.0 = 200.0, not of the sell prices.
        assertEquals(200.0, saved.total)
        assertEquals(saved, vm.findUsedBuy(saved.id))
        assertEquals(listOf(saved), UsedBuyStore.getAll())
        // Each saved item carries a barcode, used here to find its stock product. Each product
        // holds 1 unit, with the item's price as its cost price and its sellPrice as its sale
        // price.
        val phones = saved.items.map { vm.repository.getProductByBarcode(it.barcode)!! }
        assertEquals(listOf("iPhone 12" to 1, "Galaxy S21" to 1), phones.map { it.name to it.stockQuantity })
        assertEquals(listOf(120.0 to 150.0, 80.0 to 99.0), phones.map { it.costPrice to it.price })
        assertTrue(phones.all { it.category == USED_ITEMS_CATEGORY })
        val payout = payouts().single()
        // The payout is the buy total with its sign flipped, and Expenses.typeOf classes it as
        // USED.
        assertEquals(-200.0, payout.totalAmount)
        assertEquals(Expenses.USED, Expenses.typeOf(payout))

        assertTrue(vm.takeBackUsedBuy(saved))

        val back = UsedBuyStore.getAll().single()
        assertTrue(back.isReturned)
        // phones still hold the products as they were before the take-back, so each one is fetched
        // again by id to see its stock back at 0.
        assertEquals(listOf(0, 0), phones.map { vm.repository.getProductById(it.id)!!.stockQuantity })
        assertTrue(payouts().isEmpty())
        // The stored copy is already returned, so a second take-back returns false.
        assertFalse(vm.takeBackUsedBuy(back))
    }
}
