package com.velrovel.souqpulse.panel

import com.velrovel.souqpulse.MemoryShopFiles
import com.velrovel.souqpulse.utils.LanHubServer
import com.velrovel.souqpulse.utils.LanHubStore
import com.velrovel.souqpulse.utils.ShopSync
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals

class ShopSyncTest {

    /** One computer and its shop files. */
    private class Computer(vararg rows: Pair<String, String>) : MemoryShopFiles(*rows) {
        val dir: File = Files.createTempDirectory("shop-pc").toFile()
    }

    private val hubDir = Files.createTempDirectory("hub").toFile()
    private val store = LanHubStore(File(hubDir, "lan_hub.db"), "shop_1")
    private val hub = LanHubServer(store, "shop_1", "net-key-1", 0)
    private val cfg = ShopSync.Config("http://127.0.0.1:${hub.port}/hub", "net-key-1", "shop_1", lan = true)

    @AfterTest
    fun close() { hub.close(); store.close() }

    private fun Computer.sync(): ShopSync.Status = runBlocking {
        ShopSync.dir = dir
        ShopSync.files = this@sync
        ShopSync.db = null
        ShopSync.sync(cfg)
    }

    @Test
    fun `shop data goes from the first computer to the others and back`() {
        val a = Computer("purchases|1" to """{"id":1}""", "purchases|2" to """{"id":2}""")
        val b = Computer()
        val c = Computer("quotations|7" to """{"id":7}""")

        // Nobody has sent the shop data yet: an empty computer waits.
        assertEquals(ShopSync.Status.Waiting, b.sync())
        // The first computer with data seeds the shop; an empty one then takes the shop's data.
        assertEquals(ShopSync.Status.Idle, a.sync())
        assertEquals(ShopSync.Status.Idle, b.sync())
        assertEquals(a.data, b.data)

        // A change on one computer reaches the other.
        b.data["purchases|3"] = """{"id":3}"""
        b.sync()
        a.sync()
        assertEquals("""{"id":3}""", a.data["purchases|3"])

        // A computer with data of its own must be told which data the shop keeps.
        assertEquals(ShopSync.Status.NeedsChoice(mapOf("quotations" to 1), mapOf("purchases" to 3)), c.sync())
    }
}
