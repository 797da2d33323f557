/*
 * Drives PosViewModel over a real Room database to check branch stock in three cases: a transfer
 * between two branches, a refused transfer larger than the source holds, and a sale at one branch.
 * AuthManager, BranchTransferStore, HeldBillStore and ExchangeStore keep files outside the
 * database. For that reason setUp fixes a temporary home once per JVM, registers a profile if none
 * exists, and points the stores at the app folder. uiState updates asynchronously, so each step
 * waits for the state it expects before asserting.
 */
package com.velrovel.souqpulse.branches

import androidx.lifecycle.viewModelScope
import androidx.room.Room
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import com.velrovel.souqpulse.data.local.SouqPulseDatabase
import com.velrovel.souqpulse.data.repository.PosRepositoryImpl
import com.velrovel.souqpulse.domain.model.BranchStockCalc
import com.velrovel.souqpulse.domain.model.Product
import com.velrovel.souqpulse.presentation.viewmodel.PosUiState
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel
import com.velrovel.souqpulse.presentation.viewmodel.reloadBranches
import com.velrovel.souqpulse.presentation.viewmodel.switchBranch
import com.velrovel.souqpulse.presentation.viewmodel.transferStock
import com.velrovel.souqpulse.utils.AuthManager
import com.velrovel.souqpulse.utils.BranchTransferStore
import com.velrovel.souqpulse.utils.ExchangeStore
import com.velrovel.souqpulse.utils.HeldBillStore
import java.io.File
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class BranchTransferTest {

    private lateinit var db: SouqPulseDatabase
    private lateinit var vm: PosViewModel
    private lateinit var appDir: File

    @BeforeEach
    fun setUp() {
        // AuthManager keeps its file under user.home, fixed on first use.
        if (System.getProperty("signin.home") == null) {
            val home = Files.createTempDirectory("branches-home").toString()
            System.setProperty("signin.home", home)
            System.setProperty("user.home", home)
        }
        if (!AuthManager.hasProfile()) {
            // Registration is attempted only without a profile and must report true.
            // overwriteExisting is passed as true.
            assertEquals(true, AuthManager.registerProfile("Test Shop", "", "owner@test.example", "", "", "secret99", "2580", overwriteExisting = true))
        }
        appDir = File(System.getProperty("user.home"), ".souqpulse").apply { mkdirs() }
        // Removing the transfer file gives each test an empty transfer history, which the later
        // count of exactly one transfer depends on.
        File(appDir, "branch_transfers.json").delete()
        HeldBillStore.dir = appDir
        ExchangeStore.dir = appDir
        // Each test gets a new database file in its own temporary folder, so products and stock
        // from other tests are not seen.
        db = Room.databaseBuilder<SouqPulseDatabase>(name = Files.createTempDirectory("branches-db").resolve("pos.db").toString())
            .setDriver(BundledSQLiteDriver())
            .build()
        vm = PosViewModel(PosRepositoryImpl(db))
    }

    @AfterEach
    fun tearDown() {
        // The branch is reset while the scope and database are still open. Cancelling
        // viewModelScope stops its work before db.close().
        vm.switchBranch(0L)
        vm.viewModelScope.cancel()
        db.close()
    }

    /**
     * first(what) suspends until a state matches and returns that state. withTimeout turns a state
     * that never comes into a failure after ten seconds.
     */
    private suspend fun awaitState(what: (PosUiState) -> Boolean): PosUiState =
        withTimeout(10_000) { vm.uiState.first(what) }

    /**
     * The last six digits of nanoTime make the name and email differ between calls in the shared
     * AuthManager file. The PIN falls between 1000 and 9999. On PIN_IN_USE there is one retry with
     * pin % 9000 + 1001, so 4321 becomes 5322 and 9999 becomes 2000. The id is then looked up by
     * the tagged name.
     */
    private fun addBranch(name: String): Long {
        val tag = System.nanoTime().toString().takeLast(6)
        val pin = (1000 + (System.nanoTime() % 9000)).toString()
        assertEquals(AuthManager.BranchResult.OK,
            AuthManager.addBranch("$name $tag", "", "b$tag$name@test.example", "", "secret99", pin).let {
                if (it == AuthManager.BranchResult.PIN_IN_USE)
                    AuthManager.addBranch("$name $tag", "", "b$tag$name@test.example", "", "secret99", (pin.toInt() % 9000 + 1001).toString())
                else it
            })
        return AuthManager.getBranches().first { it.name == "$name $tag" }.id
    }

    /**
     * Finds the product in the given state and lets BranchStockCalc compute its count at one
     * branch from the state's branchStock map. Branch 0 is used as the main store.
     */
    private fun at(state: PosUiState, p: Product, branch: Long): Int {
        val now = state.inventoryProducts.first { it.id == p.id }
        return BranchStockCalc.stockAt(now, branch, state.branchStock)
    }

    @Test
    fun `a transfer moves the stock between branches and a branch sale takes only from its branch`() = runBlocking {
        val north = addBranch("North")
        val south = addBranch("South")
        vm.reloadBranches()
        val tea = Product(barcode = "6291000000011", name = "Tea", price = 1.5, stockQuantity = 0)
            .let { it.copy(id = vm.repository.addProduct(it)) }
        // Sets the main store to 2, North to 5 and South to 1. The wait makes sure South is listed
        // and North's 5 is visible before the transfer.
        vm.repository.setBranchStock(tea.id, 2, mapOf(north to 5, south to 1))
        awaitState { s -> s.branches.any { it.id == south } && s.branchStock[tea.id]?.get(north) == 5 }

        // 3 units move from North to South.
        val saved = assertNotNull(vm.transferStock(listOf(tea to 3), north, south, " shelf "))
        // After moving 3, South holds 1 + 3 = 4 and North 5 − 3 = 2, and the main store keeps its
        // 2. The stored transfer keeps quantity 3 and the note trimmed to "shelf".
        var s = awaitState { it.branchStock[tea.id]?.get(south) == 4 }
        assertEquals(2, at(s, tea, north))
        assertEquals(2, at(s, tea, 0L))
        assertEquals(listOf(3), BranchTransferStore.getAll().single { it.id == saved.id }.items.map { it.quantity })
        assertEquals("shelf", saved.note)

        // More than North holds is refused and nothing moves.
        assertNull(vm.transferStock(listOf(tea to 3), north, south, ""))
        assertEquals(1, BranchTransferStore.getAll().size)

        // A sale at South takes its unit from South only.
        vm.switchBranch(south)
        // Waiting for both ids to become South makes sure the cart and checkout run after the
        // switch has reached the state.
        awaitState { it.stockBranchId == south && it.activeBranchId == south }
        vm.repository.addToCart(tea.id, 1)
        awaitState { it.cartItems.size == 1 }
        vm.checkout("CASH", tenderedAmount = 5.0)
        // South goes from 4 to 3 while North and the main store stay at 2. The product's
        // stockQuantity is 2 + 2 + 3 = 7, the sum over the main store and the branches, and the
        // sale is recorded with South's branch id.
        s = awaitState { it.cartItems.isEmpty() && !it.isCheckoutInProgress && it.branchStock[tea.id]?.get(south) == 3 }
        assertEquals(2, at(s, tea, north))
        assertEquals(2, at(s, tea, 0L))
        assertEquals(7, s.inventoryProducts.first { it.id == tea.id }.stockQuantity)
        assertEquals(south, vm.repository.getAllTransactions().first().single().branchId)
    }
}
