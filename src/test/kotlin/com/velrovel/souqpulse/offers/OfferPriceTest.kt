package com.velrovel.souqpulse.offers

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.viewModelScope
import androidx.room.Room
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import com.velrovel.souqpulse.data.local.SouqPulseDatabase
import com.velrovel.souqpulse.data.repository.PosRepositoryImpl
import com.velrovel.souqpulse.domain.model.Offer
import com.velrovel.souqpulse.domain.model.OfferLine
import com.velrovel.souqpulse.domain.model.Product
import com.velrovel.souqpulse.presentation.viewmodel.PosUiState
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel
import com.velrovel.souqpulse.presentation.viewmodel.addToCartAtSalePrice
import com.velrovel.souqpulse.presentation.viewmodel.saveOffer
import com.velrovel.souqpulse.ui.components.ToggleProductAction
import com.velrovel.souqpulse.utils.ExchangeStore
import com.velrovel.souqpulse.utils.HeldBillStore
import com.velrovel.souqpulse.utils.OfferStore
import java.io.File
import java.time.LocalDate
import kotlin.test.assertEquals
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class OfferPriceTest {

    @TempDir
    lateinit var home: File

    private lateinit var oldHome: String
    private lateinit var oldOffers: File
    private lateinit var db: SouqPulseDatabase
    private lateinit var vm: PosViewModel
    private val today = LocalDate.now()

    @BeforeEach
    fun setUp() {
        oldHome = System.getProperty("user.home")
        System.setProperty("user.home", home.path)
        val appDir = File(home, ".souqpulse").apply { mkdirs() }
        HeldBillStore.dir = appDir
        ExchangeStore.dir = appDir
        oldOffers = OfferStore.dir
        OfferStore.dir = appDir
        db = Room.databaseBuilder<SouqPulseDatabase>(name = File(appDir, "souqpulse_pos.db").path)
            .setDriver(BundledSQLiteDriver())
            .setQueryCoroutineContext(Dispatchers.IO)
            .build()
        vm = PosViewModel(PosRepositoryImpl(db))
        vm.updateSettings(vm.settings.value.copy(autoPrintReceipt = false))
    }

    @AfterEach
    fun tearDown() {
        vm.viewModelScope.cancel()
        db.close()
        OfferStore.dir = oldOffers
        System.setProperty("user.home", oldHome)
    }

    private suspend fun product(barcode: String, name: String, price: Double): Product {
        val p = Product(barcode = barcode, name = name, price = price, stockQuantity = 20)
        return p.copy(id = vm.repository.addProduct(p))
    }

    /** An offer of [pct] % off [products], made the way the offer editor picks them. */
    private suspend fun offer(title: String, from: LocalDate, until: LocalDate, pct: Int, vararg products: Product): Offer {
        val chosen = mutableStateListOf<OfferLine>()
        val priceText = mutableStateMapOf<Long, String>()
        val pctState = mutableStateOf(pct)
        products.forEach { ToggleProductAction(false, chosen, priceText, it, pctState)() }
        return vm.saveOffer(Offer(title = title, startDate = from.toString(), endDate = until.toString(), items = chosen.toList()))!!
    }

    private suspend fun awaitCart(what: (PosUiState) -> Boolean): PosUiState =
        withTimeout(10_000) { vm.uiState.first(what) }

    private suspend fun cartPriceOf(p: Product): Double {
        vm.addToCartAtSalePrice(p)
        val cart = awaitCart { s -> s.cartItems.any { it.product.id == p.id } }
        val price = cart.cartItems.single { it.product.id == p.id }.unitPrice
        vm.clearCart()
        awaitCart { it.cartItems.isEmpty() }
        return price
    }

    @Test
    fun `a product sells at 20 percent off while its offer runs and at its shelf price once stopped`() = runBlocking {
        val tea = product("6291000000202", "Tea", 2.0)
        val rice = product("6291000000219", "Rice", 4.5)
        val milk = product("6291000000226", "Milk", 1.25)
        val running = offer("Weekend", today.minusDays(1), today.plusDays(2), 20, tea, rice)

        assertEquals(1.6, cartPriceOf(tea))
        assertEquals(3.6, cartPriceOf(rice))
        assertEquals(1.25, cartPriceOf(milk))

        // Two scans of an offer item stay one line at the offer price.
        vm.addToCartAtSalePrice(tea)
        vm.addToCartAtSalePrice(tea)
        val line = awaitCart { s -> s.cartItems.any { it.quantity == 2 } }.cartItems.single()
        assertEquals(1.6, line.unitPrice)
        vm.checkout("CASH")
        awaitCart { it.cartItems.isEmpty() && !it.isCheckoutInProgress }
        assertEquals(1.6, vm.repository.getAllTransactions().first().single().items.single().unitPrice)

        vm.saveOffer(running.copy(active = false))
        assertEquals(2.0, cartPriceOf(tea))
        assertEquals(4.5, cartPriceOf(rice))
    }

    @Test
    fun `an offer outside its dates leaves the shelf price, and overlapping offers give the cheapest`() = runBlocking {
        val tea = product("6291000000233", "Tea", 2.0)
        val rice = product("6291000000240", "Rice", 4.0)
        offer("Last week", today.minusDays(8), today.minusDays(1), 50, tea)
        offer("Next week", today.plusDays(1), today.plusDays(8), 50, tea)
        assertEquals(2.0, cartPriceOf(tea))

        offer("Ten off", today, today, 10, rice)
        offer("Quarter off", today.minusDays(3), today, 25, rice)
        assertEquals(3.0, cartPriceOf(rice))
    }
}
