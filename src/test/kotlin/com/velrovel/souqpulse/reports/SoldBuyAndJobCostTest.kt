/*
 * Tests two links between stock-side records and sales: a used buy whose stocked item has been
 * sold cannot be taken back, and a repair job's parts cost comes off its charge in the reports.
 * Both tests go through the view model's extension functions and real checkouts, then read the
 * stores and the transaction flow. UsedBuyStore and ServiceJobStore dirs are shared across the
 * process, so setUp points them at the temp home and tearDown restores the pair captured when the
 * instance was built.
 */
package com.velrovel.souqpulse.reports

import com.velrovel.souqpulse.TestShop
import com.velrovel.souqpulse.domain.model.ProfitReport
import com.velrovel.souqpulse.domain.model.RepairJob
import com.velrovel.souqpulse.domain.model.RepairJobStatus
import com.velrovel.souqpulse.domain.model.ServiceCharges
import com.velrovel.souqpulse.domain.model.UsedBuy
import com.velrovel.souqpulse.domain.model.UsedBuyItem
import com.velrovel.souqpulse.domain.model.UsedPay
import com.velrovel.souqpulse.presentation.viewmodel.billServiceJob
import com.velrovel.souqpulse.presentation.viewmodel.buyUsedItems
import com.velrovel.souqpulse.presentation.viewmodel.fileServiceJob
import com.velrovel.souqpulse.presentation.viewmodel.takeBackUsedBuy
import com.velrovel.souqpulse.utils.ServiceJobStore
import com.velrovel.souqpulse.utils.UsedBuyStore
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** A used buy with a sold item stays; a billed job's parts cost reaches the reports. */
class SoldBuyAndJobCostTest {

    @TempDir
    lateinit var home: File

    private val oldDirs = UsedBuyStore.dir to ServiceJobStore.dir
    private lateinit var shop: TestShop
    private val vm get() = shop.vm

    @BeforeEach
    fun setUp() {
        shop = TestShop(home) { UsedBuyStore.dir = it; ServiceJobStore.dir = it }
    }

    @AfterEach
    fun tearDown() {
        shop.close()
        UsedBuyStore.dir = oldDirs.first
        ServiceJobStore.dir = oldDirs.second
    }

    @Test
    fun `a used buy whose item was sold is not taken back`() = runBlocking {
        // With toStock = true the bought item becomes a product with its own barcode, which the
        // next line looks up.
        val buy = vm.buyUsedItems(UsedBuy(sellerName = "Khalid", payWay = UsedPay.CASH),
            listOf(UsedBuyItem(name = "iPhone 12", price = 120.0, sellPrice = 150.0, toStock = true)))
        val phone = vm.repository.getProductByBarcode(buy.items.single().barcode)!!
        vm.repository.addToCart(phone.id, 1)
        // The phone is sold in one cash checkout, which takes its stock to 0.
        shop.awaitState { it.cartItems.size == 1 }
        vm.checkout("CASH")
        shop.awaitState { it.cartItems.isEmpty() && !it.isCheckoutInProgress }

        // takeBackUsedBuy returns false and changes nothing: stock stays 0, there is still just
        // one payout, and the buy is not marked returned.
        assertFalse(vm.takeBackUsedBuy(buy))
        assertEquals(0, shop.stock(phone.id))
        assertEquals(1, vm.repository.getAllTransactions().first().count { it.isPayout })
        assertFalse(UsedBuyStore.getAll().single().isReturned)
    }

    @Test
    fun `a billed job's parts cost comes off its charge in the reports, a job without cost counts whole`() = runBlocking {
        val job = RepairJob(device = "iPhone 12", service = "Screen change", status = RepairJobStatus.READY)
        // Two jobs: parts cost 12.0 on a charge of 30.0, and cost 0.0 on a charge of 15.0.
        for ((service, cost, charge) in listOf(Triple("Screen change", 12.0, 30.0), Triple("Battery change", 0.0, 15.0))) {
            // The billed job lands in the cart, so each job is checked out before the next one is
            // filed.
            vm.billServiceJob(vm.fileServiceJob(job.copy(service = service, cost = cost)), charge)
            shop.awaitState { it.cartItems.size == 1 }
            vm.checkout("CASH")
            shop.awaitState { it.cartItems.isEmpty() && !it.isCheckoutInProgress }
        }
        // Waits up to 10 s on the live job list until both jobs are DELIVERED, so the reports see
        // their final status.
        val jobs = withTimeout(10_000) { vm._serviceJobs.first { j -> j.count { it.status == RepairJobStatus.DELIVERED } == 2 } }
        val sales = vm.repository.getAllTransactions().first()

        // 30 − 12 = 18 and 15 − 0 = 15. The list is sorted, so the order in which jobs were stored
        // does not matter.
        assertEquals(listOf(18.0, 15.0), ServiceCharges.reportJobs(sales, jobs).map { it.amount - it.cost }.sortedDescending())
        // The first element of matchQuick's result is passed in as the quick service invoices.
        val report = ProfitReport.calculate(sales, quickServiceInvoices = ServiceCharges.matchQuick(jobs, sales).first)
        assertEquals(45.0, report.serviceIncome)
        // Service income of 45 minus the 12 parts cost gives 33.
        assertEquals(33.0, report.netProfit)
    }
}
