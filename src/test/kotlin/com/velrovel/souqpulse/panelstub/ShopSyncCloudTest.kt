package com.velrovel.souqpulse.panelstub

import com.velrovel.souqpulse.MemoryShopFiles
import com.velrovel.souqpulse.stubs.PanelStandIn
import com.velrovel.souqpulse.utils.AuthManager
import com.velrovel.souqpulse.utils.ShopSync
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.BeforeAll
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ShopSyncCloudTest {

    /** One shop computer: its own home, its panel device token and its shop files in memory. */
    private class Computer(val token: String, vararg rows: Pair<String, String>) : MemoryShopFiles(*rows) {
        val home: File = Files.createTempDirectory("cloud-pc").toFile()

        fun <T> run(block: suspend () -> T): T = runBlocking {
            ShopSync.dir = File(home, ".souqpulse")
            ShopSync.files = this@Computer
            ShopSync.db = null
            AuthManager.saveDeviceToken(token)
            block()
        }
    }

    companion object {
        @JvmStatic
        @BeforeAll
        fun pairedProfile() {
            // The device token is kept with the profile, under a throwaway home.
            System.setProperty("user.home", Files.createTempDirectory("cloud-home").toString())
            AuthManager.registerProfile("Test Shop", "", "owner@shop.test", "", "", "secret123", "1234", true)
        }
    }

    private val panel = PanelStandIn(0, Files.createTempDirectory("panel-data").toFile(), "panel-key-1")
    private val cfg = ShopSync.Config("http://127.0.0.1:${panel.port}/api.php", "panel-key-1", "owner_shop_test", lan = false)

    @AfterTest
    fun close() = panel.close()

    @Test
    fun `records pushed by one computer are pulled by the other`() {
        val a = Computer("token-a-0123456789abcdef", "purchases|1" to """{"id":1}""")
        val b = Computer("token-b-0123456789abcdef")

        assertEquals(ShopSync.Status.Idle, a.run { ShopSync.sync(cfg) })
        assertEquals(ShopSync.Status.Idle, b.run { ShopSync.sync(cfg) })
        assertEquals(a.data, b.data)

        b.data["quotations|7"] = """{"id":7}"""
        b.run { ShopSync.sync(cfg) }
        a.run { ShopSync.sync(cfg) }
        assertEquals("""{"id":7}""", a.data["quotations|7"])
    }

    @Test
    fun `a computer left in an old generation starts over and is asked which data to keep`() {
        val a = Computer("token-a-0123456789abcdef", "purchases|1" to """{"id":1}""")
        val b = Computer("token-b-0123456789abcdef")
        a.run { ShopSync.sync(cfg) }
        b.run { ShopSync.sync(cfg) }

        // A makes its data the shop's data again: a new generation, B's slot is gone.
        a.data["purchases|2"] = """{"id":2}"""
        assertTrue(a.run { ShopSync.useThisComputer(cfg) }.first)

        // B's next round is refused with gen_changed; it forgets its old place quietly ...
        assertEquals(ShopSync.Status.Idle, b.run { ShopSync.sync(cfg) })
        // ... and, holding data of its own, is asked to choose on the round after.
        assertEquals(ShopSync.Status.NeedsChoice(mapOf("purchases" to 1), mapOf("purchases" to 2)), b.run { ShopSync.sync(cfg) })
        assertTrue(b.run { ShopSync.useServerData(cfg) }.first)
        assertEquals(a.data, b.data)
    }
}
