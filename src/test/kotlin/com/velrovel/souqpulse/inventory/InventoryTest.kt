/*
 * Tests a CSV export and import round trip, and the refusal of a duplicate barcode, through
 * PosViewModel backed by real Room databases in a temp home. shop() opens a separately named
 * database and records it, so that tearDown cancels each view model's scope and closes its
 * database after every test. A view-model message is awaited by starting its collector
 * UNDISPATCHED before the action, so the emission is not missed.
 */
package com.velrovel.souqpulse.inventory

import androidx.lifecycle.viewModelScope
import androidx.room.Room
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import com.velrovel.souqpulse.data.local.SouqPulseDatabase
import com.velrovel.souqpulse.data.repository.PosRepositoryImpl
import com.velrovel.souqpulse.domain.model.Product
import com.velrovel.souqpulse.domain.model.ProductInput
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel
import com.velrovel.souqpulse.presentation.viewmodel.writeInventoryCsv
import com.velrovel.souqpulse.presentation.viewmodel.importCsvResult
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.io.TempDir

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class InventoryTest {

    private lateinit var home: File
    private lateinit var oldHome: String
    private val opened = mutableListOf<Pair<SouqPulseDatabase, PosViewModel>>()

    @BeforeAll
    fun setHome(@TempDir dir: File) {
        home = dir
        oldHome = System.getProperty("user.home")
        System.setProperty("user.home", home.path)
    }

    @AfterAll
    fun restoreHome() {
        System.setProperty("user.home", oldHome)
    }

    @AfterEach
    fun tearDown() {
        // The scope is cancelled before the database is closed, so no view-model coroutine runs
        // against a closed database.
        opened.forEach { (db, vm) -> vm.viewModelScope.cancel(); db.close() }
        opened.clear()
    }

    /** A shop with its own empty database. */
    private fun shop(name: String): PosViewModel {
        val appDir = File(home, ".souqpulse").apply { mkdirs() }
        // Each name gets its own file, so two shops in one test share no data.
        val db = Room.databaseBuilder<SouqPulseDatabase>(name = File(appDir, "$name.db").path)
            .setDriver(BundledSQLiteDriver())
            .setQueryCoroutineContext(Dispatchers.IO)
            .build()
        val vm = PosViewModel(PosRepositoryImpl(db))
        opened += db to vm
        return vm
    }

    /**
     * The row id is not among the compared fields. Only the values written to and read back from
     * the CSV are compared.
     */
    private fun Product.fields() = listOf(barcode, name, nameAr, price, costPrice, stockQuantity, category)

    @Test
    fun `products exported to CSV and imported into an empty shop come back the same, and a hand-made CSV keeps its rows`() = runBlocking {
        val first = shop("export")
        val notice = async(start = CoroutineStart.UNDISPATCHED) { first.messages.first() }
        // These rows test quoting and edge values: a comma and quotes in a name, an empty Arabic
        // name, zero stock and a category containing ">".
        first.addProducts(listOf(
            ProductInput("6281000000011", "Rice 5kg", "أرز", 2.75, 2.1, 12, "Grocery"),
            ProductInput("6281000000028", "Tea, green \"box\"", "", 1.2, 0.0, 0, "Grocery > Tea"),
            ProductInput("6281000000035", "Soap", "صابون", 0.45, 0.3, 40, "Home"),
        ))
        assertEquals("3 items added", withTimeout(10_000) { notice.await() })
        val products = first.repository.getAllProductsList()
        assertEquals(3, products.size)

        val file = File(home, "inventory.csv")
        assertTrue(first.writeInventoryCsv(products, file))

        val second = shop("import")
        assertTrue(second.repository.getAllProductsList().isEmpty())
        // importCsvResult only parses the file. Nothing is stored until importProducts runs.
        val imported = second.importCsvResult(file)
        assertTrue(imported.skippedLines.isEmpty())
        second.repository.importProducts(imported.products)

        assertEquals(
            products.map { it.fields() }.sortedBy { it[0] as String },
            second.repository.getAllProductsList().map { it.fields() }.sortedBy { it[0] as String },
        )

        val hand = File(home, "hand.csv").apply {
            // The second row has a quoted name with a line break. The third has a lone quote
            // inside an unquoted field, and it is the row the asserts expect to be skipped.
            writeText("6281000000059,Barcode scanner,,12.5,9,3,0,Tools\n6281000000066,\"Dates\nbox of 12\",,2,1,5,0,Grocery\n" +
                "6281000000073,TV 32\",,90,70,1,0,TV\n6281000000080,Soap,,0.45,0.3,40,0,Home\n")
        }
        val handMade = second.importCsvResult(hand)
        assertEquals(listOf("Barcode scanner", "Dates\nbox of 12", "Soap"), handMade.products.map { it.name })
        assertEquals(1, handMade.skippedLines.size)
    }

    @Test
    fun `a product whose barcode the shop already has is refused`() = runBlocking {
        val vm = shop("duplicate")
        val added = async(start = CoroutineStart.UNDISPATCHED) { vm.messages.first() }
        vm.addProduct(ProductInput("6281000000042", "Milk", "", 0.5, 0.4, 10))
        assertEquals("1 items added", withTimeout(10_000) { added.await() })

        val refused = async(start = CoroutineStart.UNDISPATCHED) { vm.messages.first() }
        // The barcode padded with spaces is still refused as a duplicate, and the message names
        // the skipped product.
        vm.addProduct(ProductInput(" 6281000000042 ", "Other milk", "", 0.6, 0.4, 5))
        assertEquals("0 items added · skipped: Other milk", withTimeout(10_000) { refused.await() })
        assertEquals(listOf("Milk"), vm.repository.getAllProductsList().map { it.name })
    }
}
