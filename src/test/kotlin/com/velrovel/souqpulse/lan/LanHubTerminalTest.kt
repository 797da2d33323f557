/*
 * Runs a LAN hub in-process on a free local port and syncs two simulated computers through it with
 * ShopSync. Each Computer has its own folder and Room database. ShopSync keeps dir, db and files
 * in shared fields, so sync() sets them for that computer just before each round, and rounds must
 * not overlap. NoFiles leaves the file layer empty, so only database changes travel. setUp starts
 * the hub before each test, and tearDown stops it, closes the databases and restores user.home.
 */
package com.velrovel.souqpulse.lan

import androidx.room.Room
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import com.velrovel.souqpulse.data.local.RoomShopDb
import com.velrovel.souqpulse.data.local.SouqPulseDatabase
import com.velrovel.souqpulse.data.repository.PosRepositoryImpl
import com.velrovel.souqpulse.domain.model.Product
import com.velrovel.souqpulse.utils.LanHub
import com.velrovel.souqpulse.utils.ShopFileLayer
import com.velrovel.souqpulse.utils.ShopSync
import com.velrovel.souqpulse.utils.SyncRecord
import java.io.File
import java.net.ServerSocket
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class LanHubTerminalTest {

    @TempDir
    lateinit var home: File

    private lateinit var oldHome: String
    private val uid = "owner_shop_test"
    /**
     * The key comes from the uid through defaultKey, and the hub and every client use the same
     * one.
     */
    private val key = LanHub.defaultKey(uid)
    /**
     * Binding port 0 asks the OS for a free port. The socket is closed right away so the hub can
     * bind it.
     */
    private val port = ServerSocket(0).use { it.localPort }
    /**
     * A getter, so the config is built on each use. urlFor must return a URL for the client role
     * on this host and port.
     */
    private val cfg get() = ShopSync.Config(LanHub.urlFor("CLIENT", "127.0.0.1:$port")!!, key, uid, lan = true)
    private val opened = mutableListOf<SouqPulseDatabase>()

    /** The shop files are left out: only the database travels here. */
    private object NoFiles : ShopFileLayer {
        override fun localCounts() = emptyMap<String, Int>()
        override fun wipe(backupDir: File) = Unit
        override fun fingerprint(): String? = null
        override fun resetState() = Unit
        override fun changes(maxBytes: Int) = emptyList<SyncRecord>()
        override fun acknowledge(sent: List<SyncRecord>) = Unit
        override fun apply(records: List<SyncRecord>) = emptySet<String>()
    }

    /** One computer of the shop: its own folder and database, synced through the hub. */
    private inner class Computer(name: String) {
        val dir = File(home, "$name/.souqpulse").apply { mkdirs() }
        val db = Room.databaseBuilder<SouqPulseDatabase>(name = File(dir, "souqpulse_pos.db").path)
            .setDriver(BundledSQLiteDriver())
            .setQueryCoroutineContext(Dispatchers.IO)
            .build().also { opened.add(it) }
        val repository = PosRepositoryImpl(db)
        /**
         * RoomShopDb wraps the same database and folder as this computer's repository.
         */
        private val shopDb = RoomShopDb(db, dir)

        fun sync(): ShopSync.Status = runBlocking {
            // These shared fields decide which computer's data the next ShopSync.sync reads and
            // writes.
            ShopSync.dir = dir
            ShopSync.db = shopDb
            ShopSync.files = NoFiles
            ShopSync.sync(cfg)
        }
    }

    @BeforeEach
    fun setUp() {
        oldHome = System.getProperty("user.home")
        System.setProperty("user.home", home.path)
        // The hub keeps its own data folder, apart from either computer's.
        LanHub.apply("HUB", uid, key, File(home, "hub/.souqpulse").apply { mkdirs() }, port)
    }

    @AfterEach
    fun tearDown() {
        LanHub.apply("OFF", uid, key)
        opened.forEach { it.close() }
        System.setProperty("user.home", oldHome)
    }

    @Test
    fun `a product pushed through the hub is pulled by the terminal`() {
        val hubPc = Computer("hub")
        val terminal = Computer("terminal")
        runBlocking { hubPc.repository.addProduct(Product(barcode = "6291000000011", name = "Tea", price = 1.5)) }

        // The hub's computer pushes first and the terminal pulls after it. Each round is expected
        // to end at Idle.
        assertEquals(ShopSync.Status.Idle, hubPc.sync())
        assertEquals(ShopSync.Status.Idle, terminal.sync())
        val pulled = runBlocking { terminal.repository.getProductByBarcode("6291000000011") }
        assertEquals("Tea" to 1.5, pulled?.let { it.name to it.price })

        // A product added on the terminal reaches the hub's computer on its next round.
        runBlocking { terminal.repository.addProduct(Product(barcode = "6291000000028", name = "Rice", price = 4.0)) }
        // The order is reversed here: the terminal pushes, then the hub's computer pulls.
        assertEquals(ShopSync.Status.Idle, terminal.sync())
        assertEquals(ShopSync.Status.Idle, hubPc.sync())
        assertEquals("Rice", runBlocking { hubPc.repository.getProductByBarcode("6291000000028") }?.name)
    }

    @Test
    fun `a terminal whose hub is stopped fails its round`() {
        val terminal = Computer("terminal")
        // The hub is stopped before the terminal's first round, so the round ends in Failed.
        LanHub.apply("OFF", uid, key)
        assertIs<ShopSync.Status.Failed>(terminal.sync())
    }

    @Test
    fun `the terminal's check tells a wrong key from a reachable hub`() {
        val url = cfg.url
        // LanHub.test returns a reachability flag and a code: OK_EMPTY for the right key, and
        // false with BAD_KEY for a wrong one.
        assertEquals(true to "OK_EMPTY", LanHub.test(url, key, uid, File(home, "terminal/.souqpulse")))
        assertEquals(false to "BAD_KEY", LanHub.test(url, "WRONGKEY22", uid, File(home, "terminal/.souqpulse")))
    }
}
