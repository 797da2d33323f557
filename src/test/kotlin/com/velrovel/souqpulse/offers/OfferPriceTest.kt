/*
 * Checks the price a product takes in the cart while offers saved through the view model apply to
 * it. The `offer` helper builds each offer's lines with the same ToggleProductAction the offer
 * editor uses, then saves the offer through the view model. The `cartPriceOf` helper adds one
 * product at sale price, waits for it to show in the cart state, reads its unit price and empties
 * the cart again, so every call starts from an empty cart. OfferStore.dir is shared state: setUp
 * redirects it through TestShop's callback, and tearDown puts it back.
 */
package com.velrovel.souqpulse.offers

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import com.velrovel.souqpulse.TestShop
import com.velrovel.souqpulse.domain.model.Offer
import com.velrovel.souqpulse.domain.model.OfferLine
import com.velrovel.souqpulse.domain.model.Product
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel
import com.velrovel.souqpulse.presentation.viewmodel.addToCartAtSalePrice
import com.velrovel.souqpulse.presentation.viewmodel.saveOffer
import com.velrovel.souqpulse.ui.components.ToggleProductAction
import com.velrovel.souqpulse.utils.OfferStore
import java.io.File
import java.time.LocalDate
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class OfferPriceTest {

    @TempDir
    lateinit var home: File

    /**
     * OfferStore.dir as it was before the test, kept so tearDown can restore the shared setting.
     */
    private lateinit var oldOffers: File
    private lateinit var shop: TestShop
    private val vm get() = shop.vm
    private val today = LocalDate.now()

    @BeforeEach
    fun setUp() {
        oldOffers = OfferStore.dir
        // TestShop gets a callback that points OfferStore.dir at the value it hands over, so
        // offers saved here stay inside this test's home.
        shop = TestShop(home) { OfferStore.dir = it }
    }

    @AfterEach
    fun tearDown() {
        // The shop is closed first, and only then does OfferStore.dir go back to its old value.
        shop.close()
        OfferStore.dir = oldOffers
    }

    /** An offer of [pct] % off [products], made the way the offer editor picks them. */
    private suspend fun offer(title: String, from: LocalDate, until: LocalDate, pct: Int, vararg products: Product): Offer {
        val chosen = mutableStateListOf<OfferLine>()
        val priceText = mutableStateMapOf<Long, String>()
        val pctState = mutableStateOf(pct)
        // Each product is toggled on once, from "not chosen", with the shared percent state, so
        // its line lands in chosen as the editor would put it there.
        products.forEach { ToggleProductAction(false, chosen, priceText, it, pctState)() }
        // saveOffer returns null when it saves nothing, and the !! then fails the test at this
        // point instead of later.
        return vm.saveOffer(Offer(title = title, startDate = from.toString(), endDate = until.toString(), items = chosen.toList()))!!
    }

    private suspend fun cartPriceOf(p: Product): Double {
        vm.addToCartAtSalePrice(p)
        // Waits until the added product shows in the cart, since the add updates state
        // asynchronously.
        val cart = shop.awaitState { s -> s.cartItems.any { it.product.id == p.id } }
        val price = cart.cartItems.single { it.product.id == p.id }.unitPrice
        // The cart is emptied and the helper waits for the empty state, so the next call's wait
        // cannot be satisfied by this product's old line.
        vm.clearCart()
        shop.awaitState { it.cartItems.isEmpty() }
        return price
    }

    @Test
    fun `a product sells at 20 percent off while its offer runs and at its shelf price once stopped`() = runBlocking {
        val tea = shop.product("6291000000202", "Tea", 2.0, stock = 20)
        val rice = shop.product("6291000000219", "Rice", 4.5, stock = 20)
        val milk = shop.product("6291000000226", "Milk", 1.25, stock = 20)
        // The offer runs from yesterday to two days ahead at 20 % off: tea 2.0 × 0.8 = 1.6 and
        // rice 4.5 × 0.8 = 3.6, while milk is not in the offer and keeps 1.25.
        val running = offer("Weekend", today.minusDays(1), today.plusDays(2), 20, tea, rice)

        assertEquals(1.6, cartPriceOf(tea))
        assertEquals(3.6, cartPriceOf(rice))
        assertEquals(1.25, cartPriceOf(milk))

        // Two scans of an offer item stay one line at the offer price.
        vm.addToCartAtSalePrice(tea)
        vm.addToCartAtSalePrice(tea)
        // Waiting for a line of quantity 2 and then taking it with single() proves the two scans
        // merged into one line.
        val line = shop.awaitState { s -> s.cartItems.any { it.quantity == 2 } }.cartItems.single()
        assertEquals(1.6, line.unitPrice)
        vm.checkout("CASH")
        shop.awaitState { it.cartItems.isEmpty() && !it.isCheckoutInProgress }
        // The stored sale keeps the offer price, not the shelf price.
        assertEquals(1.6, vm.repository.getAllTransactions().first().single().items.single().unitPrice)

        // Saving a copy with active = false stops the offer even though its dates still cover
        // today.
        vm.saveOffer(running.copy(active = false))
        assertEquals(2.0, cartPriceOf(tea))
        assertEquals(4.5, cartPriceOf(rice))
    }

    @Test
    fun `an offer outside its dates leaves the shelf price, and overlapping offers give the cheapest`() = runBlocking {
        val tea = shop.product("6291000000233", "Tea", 2.0, stock = 20)
        val rice = shop.product("6291000000240", "Rice", 4.0, stock = 20)
        // One offer ended yesterday and the other starts tomorrow, so neither covers today and tea
        // stays at 2.0.
        offer("Last week", today.minusDays(8), today.minusDays(1), 50, tea)
        offer("Next week", today.plusDays(1), today.plusDays(8), 50, tea)
        assertEquals(2.0, cartPriceOf(tea))

        offer("Ten off", today, today, 10, rice)
        // Both rice offers cover today, including the one that starts and ends today. Ten off
        // gives 4.0 × 0.9 = 3.6 and quarter off gives 4.0 × 0.75 = 3.0, and the cheaper 3.0 wins.
        offer("Quarter off", today.minusDays(3), today, 25, rice)
        assertEquals(3.0, cartPriceOf(rice))
    }
}
