/*
 * Checks repair jobs as they move through the view model's service functions, and what each step
 * leaves in ServiceJobStore, the cart, the transaction list and the service report. Every test
 * gets a TestShop over a fresh temp home. ServiceJobStore.dir is pointed at the directory TestShop
 * passes to its callback, and tearDown puts the old directory back. Billing puts one line in the
 * cart. A later checkout of a sale that holds that line turns the job DELIVERED with the sale's
 * id, so the tests wait for that through _serviceJobs. The quick-sale file lives under one home
 * set for the whole class, and it is deleted before each test.
 */
package com.velrovel.souqpulse.service

import com.velrovel.souqpulse.TestShop
import com.velrovel.souqpulse.domain.model.Product
import com.velrovel.souqpulse.domain.model.RepairJob
import com.velrovel.souqpulse.domain.model.RepairJobStatus
import com.velrovel.souqpulse.domain.model.ServiceCharges
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel
import com.velrovel.souqpulse.presentation.viewmodel.billServiceJob
import com.velrovel.souqpulse.presentation.viewmodel.exportServiceReportPdfSuccess
import com.velrovel.souqpulse.presentation.viewmodel.fileServiceJob
import com.velrovel.souqpulse.presentation.viewmodel.markReadyServiceJob
import com.velrovel.souqpulse.presentation.viewmodel.returnServiceJobs
import com.velrovel.souqpulse.presentation.viewmodel.stepServiceJob
import com.velrovel.souqpulse.utils.QuickSaleStore
import com.velrovel.souqpulse.utils.ServiceJobStore
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ServiceJobTest {

    /**
     * JUnit makes a new temp directory for each test and injects it here; it is the home handed to
     * TestShop.
     */
    @TempDir
    lateinit var home: File

    /**
     * Holds the directory the shared ServiceJobStore used before the test, so tearDown can point
     * the store back at it.
     */
    private lateinit var oldJobsDir: File
    private lateinit var shop: TestShop
    private val vm get() = shop.vm

    companion object {
        private lateinit var quickSales: File

        /** QuickSaleStore fixes its file under the first home it meets: the class gives it one that outlives each test's. */
        @BeforeAll
        @JvmStatic
        fun fixQuickSaleHome(@TempDir quickHome: File) {
            // user.home is swapped only around the costs() call and then restored, so the rest of
            // the JVM keeps the real home.
            val oldHome = System.getProperty("user.home")
            System.setProperty("user.home", quickHome.path)
            // The result is not used; the call is there so the store settles on its file while
            // user.home points at quickHome.
            QuickSaleStore.costs()
            System.setProperty("user.home", oldHome)
            // The file setUp deletes before each test, so quick sales from one test do not carry
            // into the next.
            quickSales = File(quickHome, ".souqpulse/quick_sales.json")
        }
    }

    @BeforeEach
    fun setUp() {
        // delete() just returns false when the file is absent, as it is before the first test.
        quickSales.delete()
        oldJobsDir = ServiceJobStore.dir
        // The settings lambda copies the defaults with cashierName set, and the first test reads
        // that name back as receivedBy. The trailing lambda repoints ServiceJobStore.dir at the
        // directory TestShop supplies.
        shop = TestShop(home, settings = { copy(cashierName = "Huda") }) { ServiceJobStore.dir = it }
    }

    @AfterEach
    fun tearDown() {
        shop.close()
        // The store goes back to the directory it had before setUp, after the shop is closed.
        ServiceJobStore.dir = oldJobsDir
    }

    /**
     * Collects _serviceJobs until an emitted list holds the job with this id and passes the check,
     * then takes that job from the same list. The job changes after checkout returns, so it has to
     * be awaited. withTimeout fails the test after 10 000 ms instead of letting it hang.
     */
    private suspend fun awaitJob(id: Long, what: (RepairJob) -> Boolean): RepairJob =
        withTimeout(10_000) { vm._serviceJobs.first { jobs -> jobs.any { it.id == id && what(it) } } }.first { it.id == id }

    /**
     * Leaves id and status at their defaults, and the first test shows that fileServiceJob then
     * gives a positive id and RECEIVED. Callers copy the job to change its service or status.
     */
    private fun screenJob() = RepairJob(
        customerName = "Salim", customerPhone = "91234567", device = "iPhone 12",
        service = "Screen change", problem = "Cracked screen", estimate = 25.0,
    )

    @Test
    fun `a job is received, made ready, billed through the cart, returned and listed in the service report`() = runBlocking {
        val opened = vm.fileServiceJob(screenJob())
        assertTrue(opened.id > 0)
        assertEquals(RepairJobStatus.RECEIVED, opened.status)
        assertEquals("Huda", opened.receivedBy)

        // Each step moves the job one status on: RECEIVED to PENDING, then PENDING to READY with
        // readyAt stamped. A third step from READY gives null.
        val pending = vm.stepServiceJob(opened)!!
        assertEquals(RepairJobStatus.PENDING, pending.status)
        val ready = vm.stepServiceJob(pending)!!
        assertEquals(RepairJobStatus.READY, ready.status)
        assertTrue(ready.readyAt.isNotBlank())
        assertNull(vm.stepServiceJob(ready))

        // The 30.0 passed here replaces the 25.0 estimate. The cart line's unit price is this
        // charge, and its product carries the barcode ServiceCharges.barcodeFor gives for the
        // service name.
        vm.billServiceJob(ready, 30.0)
        val cart = shop.awaitState { it.cartItems.size == 1 }
        val line = cart.cartItems.single()
        assertEquals(ServiceCharges.barcodeFor("Screen change"), line.product.barcode)
        assertEquals(30.0, line.unitPrice)
        vm.checkout("CASH")

        // single() makes sure the checkout produced exactly one transaction.
        val sale = withTimeout(10_000) { vm.repository.getAllTransactions().first { it.isNotEmpty() } }.single()
        // Once the job is delivered, its invoiceId must be the sale's id and finalCharge the
        // billed 30.0, and the store must hold exactly this job.
        val delivered = awaitJob(opened.id) { it.status == RepairJobStatus.DELIVERED }
        assertEquals(sale.id, delivered.invoiceId)
        assertEquals(30.0, delivered.finalCharge)
        assertTrue(delivered.deliveredAt.isNotBlank())
        assertEquals(delivered, ServiceJobStore.getAll().single())

        // The job stays in the store as its one row, now RETURNED, with a note ending "money given
        // back".
        vm.returnServiceJobs(listOf(delivered))
        val returned = ServiceJobStore.getAll().single()
        assertEquals(RepairJobStatus.RETURNED, returned.status)
        assertTrue(returned.note.endsWith("money given back"))

        // The single report row names the service and carries the cart line's total price as its
        // amount.
        val rows = ServiceCharges.reportJobs(listOf(sale), vm._serviceJobs.value)
        assertEquals(listOf("Screen change" to line.totalPrice), rows.map { it.service to it.amount })
        val pdf = File(home, "service.pdf")
        // exportServiceReportPdfSuccess must return true and leave a non-empty file at the given
        // path.
        assertTrue(vm.exportServiceReportPdfSuccess(rows, "Today", "All Branches", { "Main Branch" }, { "Walk-in" }, pdf))
        assertTrue(pdf.length() > 0)
    }

    @Test
    fun `a billed job named like a quick item stays in the service report`() = runBlocking {
        // Going by the test's name, this service name matches a quick item. The job is filed
        // already READY, so no stepping is needed before billing.
        val ready = vm.fileServiceJob(screenJob().copy(service = "Screen Replacement", status = RepairJobStatus.READY))
        vm.billServiceJob(ready, 15.0)
        shop.awaitState { it.cartItems.size == 1 }
        vm.checkout("CASH")
        val sale = withTimeout(10_000) { vm.repository.getAllTransactions().first { it.isNotEmpty() } }.single()
        awaitJob(ready.id) { it.status == RepairJobStatus.DELIVERED }

        val rows = ServiceCharges.reportJobs(listOf(sale), vm._serviceJobs.value)
        // The row stays under the service name with the billed 15.0.
        assertEquals(listOf("Screen Replacement" to 15.0), rows.map { it.service to it.amount })
    }

    @Test
    fun `a sale without the job's line leaves the billed job open, also when a same-named job is sold later`() = runBlocking {
        val ready = vm.fileServiceJob(screenJob().copy(status = RepairJobStatus.READY))
        // The id that addProduct returns is what puts the tea into the cart below.
        val tea = Product(barcode = "6291000000011", name = "Tea", price = 1.5, stockQuantity = 10)
        val teaId = vm.repository.addProduct(tea)

        vm.billServiceJob(ready, 30.0)
        shop.awaitState { it.cartItems.size == 1 }
        // Clearing the cart drops the service line, so the sale that follows holds only the tea.
        vm.repository.clearCart()
        vm.repository.addToCart(teaId, 1)
        shop.awaitState { it.cartItems.singleOrNull()?.product?.id == teaId }
        vm.checkout("CASH")
        withTimeout(10_000) { vm.repository.getAllTransactions().first { it.isNotEmpty() } }
        // Waiting until checkout is no longer in progress and the cart is empty means the store is
        // read after checkout's work on this sale.
        shop.awaitState { !it.isCheckoutInProgress && it.cartItems.isEmpty() }

        // The job stays READY, and its invoiceId is 0 because no sale was linked to it.
        assertEquals(RepairJobStatus.READY, ServiceJobStore.getAll().single().status)
        assertEquals(0L, ServiceJobStore.getAll().single().invoiceId)

        // The second job has the same service name as the first. Delivering it must not deliver
        // the first job by name.
        val next = vm.fileServiceJob(screenJob().copy(status = RepairJobStatus.READY))
        vm.billServiceJob(next, 25.0)
        shop.awaitState { it.cartItems.size == 1 }
        vm.checkout("CASH")
        awaitJob(next.id) { it.status == RepairJobStatus.DELIVERED }
        // Allows 500 ms for any late update to the first job before its status is read.
        delay(500)
        assertEquals(RepairJobStatus.READY, ServiceJobStore.getAll().single { it.id == ready.id }.status)
    }

    @Test
    fun `a ready message from the panel never reopens a returned job`() = runBlocking {
        val job = vm.fileServiceJob(screenJob())
        vm.returnServiceJobs(listOf(job))

        // The message carries the job's panelNumber under "number" and READY under "status". For a
        // RETURNED job it changes neither the status nor readyAt, which stays empty.
        markReadyServiceJob(JSONObject().put("number", job.panelNumber).put("status", RepairJobStatus.READY))

        val stored = ServiceJobStore.getAll().single()
        assertEquals(RepairJobStatus.RETURNED, stored.status)
        assertEquals("", stored.readyAt)
    }
}
