/*
 * Exercises LocalBackup against a real Room database file kept in LocalBackup.dataDir(), read
 * after user.home points at a temporary folder. The restore test follows a strict order: export
 * while the database is open, clear the sales, stage the zip, close the database, then
 * applyPending. After that it opens a new database and repository on the replaced file. The other
 * two tests check that a zip without the backup marker is refused. They also check that
 * formatDeleteData with a wrong master key updates its state holders without calling its server
 * function or scheduling a format.
 */
package com.velrovel.souqpulse.backup

import androidx.compose.runtime.mutableStateOf
import androidx.room.Room
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import com.velrovel.souqpulse.data.local.SouqPulseDatabase
import com.velrovel.souqpulse.data.repository.PosRepositoryImpl
import com.velrovel.souqpulse.domain.model.Product
import com.velrovel.souqpulse.ui.components.formatDeleteData
import com.velrovel.souqpulse.utils.LocalBackup
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class LocalBackupTest {

    @TempDir
    lateinit var home: File

    private lateinit var oldHome: String
    private lateinit var dataDir: File
    private lateinit var db: SouqPulseDatabase
    private lateinit var repo: PosRepositoryImpl

    /**
     * The file lives in the data folder that export, stage and applyPending are given. It is
     * called again after the restore to reopen the replaced file.
     */
    private fun open(): SouqPulseDatabase =
        Room.databaseBuilder<SouqPulseDatabase>(name = File(dataDir, "souqpulse_pos.db").path)
            .setDriver(BundledSQLiteDriver())
            .setQueryCoroutineContext(Dispatchers.IO)
            .build()

    @BeforeEach
    fun setUp() {
        oldHome = System.getProperty("user.home")
        System.setProperty("user.home", home.path)
        // mkdirs creates the data folder before Room opens a file inside it.
        dataDir = LocalBackup.dataDir().apply { mkdirs() }
        db = open()
        repo = PosRepositoryImpl(db)
    }

    @AfterEach
    fun tearDown() {
        db.close()
        System.setProperty("user.home", oldHome)
    }

    /**
     * Adds one unit to the cart and checks out the whole active cart as a cash sale with no VAT,
     * so each call stores one more sale. The subtotal is the sum of the line totals and is also
     * passed as the total.
     */
    private suspend fun sell(productId: Long) {
        repo.addToCart(productId, 1)
        val cart = repo.getActiveCartItems().first()
        val subtotal = cart.sumOf { it.totalPrice }
        repo.checkout(
            subtotal = subtotal, vatAmount = 0.0, totalAmount = subtotal, paymentMethod = "CASH",
            customerId = null, pointsRedeemed = 0, pointsEarned = 0, cartItems = cart,
            cashierName = "Ali", branchId = 0L, stockBranchId = -1L,
        )
    }

    @Test
    fun `a backup made before clearing the sales brings them back after a staged restore`() = runBlocking {
        val tea = repo.addProduct(Product(barcode = "B-Tea", name = "Tea", price = 1.5, stockQuantity = 10))
        sell(tea)
        sell(tea)
        assertEquals(2, repo.shopDataCounts()["sales"])

        val zip = File(home, "shop-backup.zip")
        // export hands its lambda a target and the repository copies the open database into it, so
        // the backup is made without closing the database.
        LocalBackup.export(zip, dataDir) { repo.copyDatabaseTo(it) }
        assertTrue(LocalBackup.isBackup(zip))

        // Only the "sales" group is cleared, into an erase folder under the data folder's backup
        // directory. The asserts that follow show the product survives.
        repo.clearShopData(setOf("sales"), File(dataDir, "backup/erase-test"))
        assertEquals(0, repo.shopDataCounts()["sales"])
        assertEquals(1, repo.getAllProducts().first().size)

        // stage only marks a restore as pending. The test closes the database before applyPending
        // and opens it again afterwards.
        LocalBackup.stage(zip, dataDir)
        assertTrue(LocalBackup.hasPending(dataDir))
        db.close()
        // applyPending is expected to return true when it applies the staged backup and to leave
        // nothing pending.
        assertTrue(LocalBackup.applyPending(dataDir))
        assertFalse(LocalBackup.hasPending(dataDir))

        db = open()
        repo = PosRepositoryImpl(db)
        assertEquals(2, repo.shopDataCounts()["sales"])
        // The cleared database is kept in the rollback folder.
        val rollback = File(dataDir, "backup").listFiles()!!.single { it.name.startsWith("before-restore-") }
        assertTrue(File(rollback, "souqpulse_pos.db").isFile)
    }

    @Test
    fun `a zip without the backup marker is refused and stages nothing`() {
        val zip = File(home, "other.zip")
        // The zip holds a database-named entry of three bytes but no marker entry. stage must
        // throw with the exact message, and nothing must be left pending.
        ZipOutputStream(zip.outputStream()).use { z ->
            z.putNextEntry(ZipEntry("souqpulse_pos.db")); z.write(byteArrayOf(1, 2, 3)); z.closeEntry()
        }
        val e = assertFailsWith<IllegalArgumentException> { LocalBackup.stage(zip, dataDir) }
        assertEquals("This is not a GPOS backup file", e.message)
        assertFalse(LocalBackup.hasPending(dataDir))
    }

    @Test
    fun `a format with a wrong master key is refused before the server and schedules nothing`() = runBlocking {
        // formatDeleteData works on Compose state holders. Afterwards the key must be empty, a
        // message must be shown, and busy and closing must both be false. The server lambda sets
        // serverAsked, so the test can prove it never ran.
        val key = mutableStateOf("not-the-key")
        val msg = mutableStateOf("")
        val busy = mutableStateOf(true)
        val closing = mutableStateOf(false)
        var serverAsked = false
        formatDeleteData("Failed: %s", key, msg, busy, { serverAsked = true; true to "ok" }, closing)

        assertFalse(serverAsked)
        assertTrue(msg.value.isNotBlank())
        assertEquals("", key.value)
        assertFalse(busy.value)
        assertFalse(closing.value)
        assertFalse(LocalBackup.formatScheduled(dataDir))
    }
}
