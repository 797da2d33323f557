/*
 * Checks that changes queued on the panel are pulled, filed into the local stores and
 * acknowledged. handOver writes JSON files into panelData/inbox/<uid>, the panel started in setUp
 * serves them at the URL built from its port, and vm.pollRemoteChanges fetches them, applies them
 * and returns a count. The stores' dir fields are shared across the whole process, so setUp
 * redirects them into the temp home and tearDown restores the values captured when the test
 * instance was built.
 */
package com.velrovel.souqpulse.remote

import com.velrovel.souqpulse.TestShop
import com.velrovel.souqpulse.presentation.viewmodel.pollRemoteChanges
import com.velrovel.souqpulse.stubs.PanelStandIn
import com.velrovel.souqpulse.utils.OrderSound
import com.velrovel.souqpulse.utils.RemoteChanges
import com.velrovel.souqpulse.utils.ServiceJobStore
import com.velrovel.souqpulse.utils.UsedBuyStore
import com.velrovel.souqpulse.utils.WebOrderStore
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class RemoteChangesTest {

    @TempDir
    lateinit var home: File

    @TempDir
    lateinit var panelData: File

    /**
     * Names the inbox subfolder. pollRemoteChanges and RemoteChanges.poll get the same uid, so
     * they see the files handOver writes.
     */
    private val uid = "owner_shop_test"
    private val key = "panel-key-1"
    /**
     * Read when JUnit builds the test instance, before setUp overwrites the four dirs, so tearDown
     * can put the earlier values back.
     */
    private val oldDirs = listOf(ServiceJobStore.dir, WebOrderStore.dir, UsedBuyStore.dir, OrderSound.dir)
    private lateinit var shop: TestShop
    private lateinit var panel: PanelStandIn

    @BeforeEach
    fun setUp() {
        shop = TestShop(home) {
            ServiceJobStore.dir = it; WebOrderStore.dir = it; UsedBuyStore.dir = it; OrderSound.dir = it
            OrderSound.set(OrderSound.Tone.OFF)
        }
        // Port 0 is passed in, and the URL is later built from panel.port instead of a fixed
        // number. The key must match the cPanelSecretKey sent in the settings.
        panel = PanelStandIn(0, panelData, key)
    }

    @AfterEach
    fun tearDown() {
        // The panel is closed first, then the shop. After that the four dirs are reset from
        // oldDirs in the order they were captured.
        panel.close()
        shop.close()
        ServiceJobStore.dir = oldDirs[0]; WebOrderStore.dir = oldDirs[1]; UsedBuyStore.dir = oldDirs[2]; OrderSound.dir = oldDirs[3]
    }

    /** Drops a change into the stand-in's inbox, as the phone companion or the order page hands it over. */
    private fun handOver(name: String, change: JSONObject) =
        File(File(File(panelData, "inbox"), uid).apply { mkdirs() }, "$name.json").writeText(change.toString())

    @Test
    fun `a repair job and a web order are applied, a malformed change is logged, and all are acknowledged`() = runBlocking {
        handOver("1", JSONObject().put("kind", "repair_job").put("ref", "R-17").put("payload", JSONObject()
            .put("timestamp", "2026-12-16 10:00").put("customer_name", "Salim").put("customer_phone", "91234567")
            .put("device", "iPhone 12").put("problem", "Cracked screen").put("estimate", 25.0).put("received_by", "Ali")
            .put("accessories", JSONArray().put("Charger"))))
        handOver("2", JSONObject().put("kind", "web_order").put("ref", "W-5").put("payload", JSONObject()
            .put("timestamp", "2026-12-16 10:05").put("name", "Huda").put("phone", "99887766").put("total", 3.5)
            .put("items", JSONArray().put(JSONObject().put("barcode", "111").put("name", "Milk").put("qty", 2).put("price", 1.75)))))
        // Here the payload is a plain string, not a JSON object, so this change cannot be filed.
        handOver("3", JSONObject().put("kind", "used_buy").put("ref", "U-9").put("payload", "{ not json"))
        // Only the server URL and the key differ from the shop's current settings.
        val s = shop.vm.settings.value.copy(cPanelServerUrl = "http://127.0.0.1:${panel.port}/api.php", cPanelSecretKey = key)

        // The count is 3 even though one change failed, so the malformed change is counted along
        // with the two that were applied.
        assertEquals(3, shop.vm.pollRemoteChanges(uid, s))

        val job = assertNotNull(ServiceJobStore.findRemote("R-17"))
        assertEquals("Salim", job.customerName)
        // A job that arrives remotely gets " (phone)" added after the receiver's name.
        assertEquals("Ali (phone)", job.receivedBy)
        assertEquals(listOf("Charger"), job.accessories)
        // The job reaches the view model's live job list as well as the store.
        assertTrue(shop.vm._serviceJobs.value.any { it.remoteNumber == "R-17" })
        val order = WebOrderStore.getAll().single()
        assertEquals("W-5", order.ref)
        assertEquals(2, order.items.single().qty)
        assertEquals(false, order.done)
        // The malformed used buy stores nothing. It leaves a "#3 used_buy U-9" entry in
        // failed_changes.log under home/.souqpulse instead.
        assertTrue(UsedBuyStore.getAll().isEmpty())
        val log = File(File(home, ".souqpulse"), "failed_changes.log").readText()
        assertTrue("#3 used_buy U-9" in log, log)

        // Acknowledged: the panel hands none of them out again, and a second round files nothing twice.
        assertEquals(emptyList(), RemoteChanges.poll(s.cPanelServerUrl, key, uid))
        // A second round applies nothing, and the job store still holds just one job.
        assertEquals(0, shop.vm.pollRemoteChanges(uid, s))
        assertEquals(1, ServiceJobStore.getAll().size)
    }
}
