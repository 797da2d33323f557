/*
 * Runs ShopNetwork against a PanelStandIn listening on a local port. shop() registers a store
 * record, a catalogue and listing settings. After that, one shop can search another's items, send
 * it messages, and read its chats and unread counts. For each test user.home points at a folder
 * under the temp directory, and tearDown restores it.
 */
package com.velrovel.souqpulse.subscription

import com.velrovel.souqpulse.domain.model.Product
import com.velrovel.souqpulse.stubs.PanelStandIn
import com.velrovel.souqpulse.utils.ShopNetwork
import com.velrovel.souqpulse.utils.WebSyncManager
import java.io.File
import java.io.IOException
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ShopNetworkTest {

    @TempDir
    lateinit var dir: File

    /**
     * The real user.home, put back in tearDown after the test has pointed it at its own folder.
     */
    private lateinit var oldHome: String
    private lateinit var panel: PanelStandIn
    private lateinit var url: String
    private val key = "net-key-1"

    @BeforeEach
    fun setUp() {
        oldHome = System.getProperty("user.home")
        System.setProperty("user.home", File(dir, "home").apply { mkdirs() }.path)
        // PanelStandIn is given port 0, a data folder and the key. The port it reports then builds
        // the API url.
        panel = PanelStandIn(0, File(dir, "panel"), key)
        url = "http://127.0.0.1:${panel.port}/api.php"
    }

    @AfterEach
    fun tearDown() {
        panel.close()
        System.setProperty("user.home", oldHome)
    }

    /** A shop the panel holds: its store record, its catalogue and its listing switched on. */
    private suspend fun shop(uid: String, name: String, area: String, products: List<Product>) {
        // The store record is sent first, then the catalogue, then the network settings with
        // listing on, an area and a phone number.
        WebSyncManager.syncStore(url, key, uid, name, "$uid@shop.test", "", "", "", "", emptyList(), null, null, null,
            "Asia/Muscat", "", emptyList())
        WebSyncManager.syncCatalog(url, key, uid, products, emptyMap())
        ShopNetwork.save(url, key, uid, ShopNetwork.Settings(true, area, "91234567"))
    }

    @Test
    fun `a shop finds an item at another shop and they exchange messages`() = runBlocking {
        shop("shop_a", "Shop A", "Muttrah", listOf(Product(id = 1, barcode = "6291000000011", name = "Green tea", price = 1.5, stockQuantity = 4)))
        shop("shop_b", "Shop B", "Seeb", emptyList())

        // The search is made by shop_b. "green tea" matches the product "Green tea" regardless of
        // case and returns shop_a with the matching item names; "coffee" matches nothing.
        val found = ShopNetwork.search(url, key, "shop_b", "green tea")
        assertEquals(listOf("shop_a"), found.map { it.uid })
        assertEquals("Shop A", found.single().name)
        assertEquals(listOf("Green tea"), found.single().items)
        assertEquals(emptyList(), ShopNetwork.search(url, key, "shop_b", "coffee"))

        ShopNetwork.send(url, key, "shop_b", "shop_a", "Do you have green tea?", "Green tea", "Sara")
        // One message to shop_a gives Unread(1, 1). Reading chats marks it read, and the count
        // drops to Unread(0, 0).
        assertEquals(ShopNetwork.Unread(1, 1), ShopNetwork.unread(url, key, "shop_a"))
        val chat = ShopNetwork.chats(url, key, "shop_a").single()
        assertEquals("shop_b", chat.shop.uid)
        assertEquals(1, chat.unread)
        // mine is false for a message from the other shop. In the reply check below it is true for
        // the shop's own message.
        assertEquals(listOf("Do you have green tea?" to false), chat.messages.map { it.body to it.mine })
        assertEquals(ShopNetwork.Unread(0, 0), ShopNetwork.unread(url, key, "shop_a"))

        ShopNetwork.send(url, key, "shop_a", "shop_b", "Yes, four packs", "", "Ali")
        val back = ShopNetwork.chats(url, key, "shop_b").single()
        // The messages are compared as a set, so their order in the chat does not matter.
        assertEquals(setOf("Do you have green tea?" to true, "Yes, four packs" to false), back.messages.map { it.body to it.mine }.toSet())
    }

    @Test
    fun `a refusal reaches the caller with the panel's message`() {
        // A send to an unknown uid raises IOException carrying the panel's refusal text. The
        // message is passed to assertTrue so a failure shows it.
        val e = assertFailsWith<IOException> {
            runBlocking { ShopNetwork.send(url, key, "shop_b", "nobody", "Hello", "", "Sara") }
        }
        assertTrue(e.message.orEmpty().contains("No such shop"), e.message)
    }
}
