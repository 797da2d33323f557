package com.velrovel.souqpulse

import androidx.lifecycle.viewModelScope
import androidx.room.Room
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import com.velrovel.souqpulse.data.local.SouqPulseDatabase
import com.velrovel.souqpulse.data.repository.PosRepositoryImpl
import com.velrovel.souqpulse.domain.model.Product
import com.velrovel.souqpulse.presentation.viewmodel.PosSettings
import com.velrovel.souqpulse.presentation.viewmodel.PosUiState
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel
import com.velrovel.souqpulse.utils.ExchangeStore
import com.velrovel.souqpulse.utils.HeldBillStore
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.first

/**
 * A shop opened on [home] for a test: user.home points at [home] (unless [ownHome] is false, when the
 * caller has set it), the held-bill and exchange stores and the Room database live in ~/.souqpulse, and
 * [vm] is a view model over that database. [stores] points any further store at the folder before the
 * database opens. Unless [quiet] is false, the receipt printer is turned off and [settings] applied.
 * [close] stops every view model, closes the database and gives user.home back.
 */
class TestShop(
    val home: File,
    dbName: String = "souqpulse_pos.db",
    private val ownHome: Boolean = true,
    queryOnIo: Boolean = true,
    openVm: Boolean = true,
    quiet: Boolean = true,
    settings: PosSettings.() -> PosSettings = { this },
    stores: (File) -> Unit = {},
) : AutoCloseable {

    private val oldHome: String = System.getProperty("user.home")
    val appDir: File
    val db: SouqPulseDatabase
    private val models = mutableListOf<PosViewModel>()

    /** The view model opened with the shop. */
    val vm: PosViewModel get() = models.first()

    init {
        if (ownHome) System.setProperty("user.home", home.path)
        appDir = File(home, ".souqpulse").apply { mkdirs() }
        HeldBillStore.dir = appDir
        ExchangeStore.dir = appDir
        stores(appDir)
        db = Room.databaseBuilder<SouqPulseDatabase>(name = File(appDir, dbName).path)
            .setDriver(BundledSQLiteDriver())
            .let { if (queryOnIo) it.setQueryCoroutineContext(Dispatchers.IO) else it }
            .build()
        if (openVm) {
            val vm = newVm()
            // No receipt printer here: a sale must not reach for one.
            if (quiet) vm.updateSettings(vm.settings.value.copy(autoPrintReceipt = false).settings())
        }
    }

    /** A further view model over the same database, as the program makes it at start-up. */
    fun newVm(): PosViewModel = PosViewModel(PosRepositoryImpl(db)).also { models += it }

    override fun close() {
        // A query still running when the database closes crashes the native driver: wait for them.
        runBlocking { models.forEach { it.viewModelScope.coroutineContext.job.cancelAndJoin() } }
        db.close()
        if (ownHome) System.setProperty("user.home", oldHome)
    }

    suspend fun awaitState(what: (PosUiState) -> Boolean): PosUiState =
        withTimeout(10_000) { vm.uiState.first(what) }

    suspend fun product(barcode: String, name: String, price: Double, stock: Int = 100): Product {
        val p = Product(barcode = barcode, name = name, price = price, stockQuantity = stock)
        return p.copy(id = vm.repository.addProduct(p))
    }

    suspend fun stock(id: Long): Int = vm.repository.getProductById(id)!!.stockQuantity
}
