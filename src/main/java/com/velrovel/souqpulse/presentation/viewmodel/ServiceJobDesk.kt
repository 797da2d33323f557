/*
 * The service-jobs desk: opening and editing repair jobs, their status steps, the ready message,
 * the customer slip, and billing a job through the cart. Every change re-reads the store into
 * _serviceJobs, which the service and profit reports read.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import androidx.lifecycle.viewModelScope
import com.velrovel.souqpulse.domain.model.Product
import com.velrovel.souqpulse.domain.model.RepairJob
import com.velrovel.souqpulse.domain.model.RepairJobStatus
import com.velrovel.souqpulse.domain.model.ServiceCharges
import com.velrovel.souqpulse.utils.CurrencyUtils
import com.velrovel.souqpulse.utils.QuickSaleStore
import com.velrovel.souqpulse.utils.ServiceJobSlip
import com.velrovel.souqpulse.utils.WhatsAppSender
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** The signed-in staff member's name, else the cashier name from the settings. */
internal fun PosViewModel.deskName(): String =
    activeStaffUser?.name?.takeIf { it.isNotBlank() } ?: settings.value.cashierName

/** Re-reads the repair jobs into [PosViewModel._serviceJobs] and returns them. */
suspend fun PosViewModel.reloadServiceJobs(): List<RepairJob> =
    withContext(Dispatchers.IO) { loadServiceJobs() }.also { _serviceJobs.value = it }

/** Opens (id 0) or saves an edited repair job. */
suspend fun PosViewModel.fileServiceJob(job: RepairJob): RepairJob {
    val saved = withContext(Dispatchers.IO) { saveServiceJob(job, deskName()) }
    reloadServiceJobs()
    return saved
}

/** Deletes a repair job and its photos. */
suspend fun PosViewModel.removeServiceJob(job: RepairJob) {
    withContext(Dispatchers.IO) { deleteServiceJob(job.id) }
    reloadServiceJobs()
}

/** Moves [job] one status forward (RECEIVED → PENDING → READY); null when it has no next step. */
suspend fun PosViewModel.stepServiceJob(job: RepairJob): RepairJob? {
    val next = RepairJobStatus.next(job.status) ?: return null
    withContext(Dispatchers.IO) {
        markReadyServiceJob(JSONObject().put("number", job.panelNumber).put("status", next))
    }
    return reloadServiceJobs().firstOrNull { it.id == job.id }
}

/** Marks the jobs of a refunded service as returned. */
suspend fun PosViewModel.returnServiceJobs(jobs: List<RepairJob>) {
    withContext(Dispatchers.IO) { markJobsReturned(jobs) }
    reloadServiceJobs()
}

/** The message telling the customer that [job] is ready to collect. */
fun PosViewModel.serviceReadyMessage(job: RepairJob): String {
    val s = settings.value
    val shop = s.storeNameEn.ifBlank { s.storeNameAr }
    val charge = job.finalCharge.takeIf { it > 0 } ?: job.estimate
    return listOfNotNull(
        job.customerName.takeIf { it.isNotBlank() }?.let { t("Dear", "عزيزي", "প্রিয়") + " $it," },
        t("Your item is ready to collect", "جهازك جاهز للاستلام", "আপনার আইটেম নেওয়ার জন্য প্রস্তুত") +
            ": ${job.device.ifBlank { job.service }} (${job.panelNumber})",
        charge.takeIf { it > 0 }?.let {
            t("Charge", "التكلفة", "চার্জ") + ": " + CurrencyUtils.formatAmount(it, s.currencySymbol)
        },
        shop.takeIf { it.isNotBlank() },
    ).joinToString("\n")
}

/** Opens WhatsApp with the ready message for [job]'s customer. */
suspend fun PosViewModel.sendServiceReady(job: RepairJob) {
    val digits = WhatsAppSender.normalizePhone(job.customerPhone, settings.value.whatsappCountryCode)
    if (digits == null) {
        notify(t("No WhatsApp number for this job", "لا يوجد رقم واتساب لهذا الأمر", "এই কাজের জন্য কোনো WhatsApp নম্বর নেই"))
        return
    }
    withContext(Dispatchers.IO) { whatsAppServiceJob(digits, serviceReadyMessage(job)) }
}

/** Writes [job]'s customer slip as a PDF; null when it could not be written. */
suspend fun PosViewModel.serviceJobSlipPdf(job: RepairJob): File? = withContext(Dispatchers.IO) {
    ServiceJobSlip.createPdf(baseReceipt(shopAt()), job)
}

/** Prints [job]'s slip on the receipt printer named in the settings, else opens it as a PDF. */
suspend fun PosViewModel.printServiceJobSlip(job: RepairJob) {
    val printer = settings.value.selectedPrinterName
    if (printer.isNotBlank()) {
        val (ok, msg) = withContext(Dispatchers.IO) { ServiceJobSlip.printOnPage(baseReceipt(shopAt()), job, printer) }
        if (ok) return
        notify(t("Printer", "الطابعة", "প্রিন্টার") + ": $msg")
    }
    serviceJobSlipPdf(job)?.let { openFile(it) }
        ?: notify(t("Failed to write PDF file", "تعذّر حفظ ملف PDF", "PDF ফাইল সংরক্ষণ করা যায়নি"))
}

/** The sale listeners still waiting for billed service lines, by barcode. */
private val pendingServiceBills = ConcurrentHashMap<String, MutableList<Job>>()

/**
 * Puts [job]'s [charge] in the cart as its service line (barcode from the service name, else the
 * device). The sale that rings that line up delivers the job, links it to its invoice and records
 * the job's parts cost (0 included) against that line, which the profit report needs to count it.
 */
suspend fun PosViewModel.billServiceJob(job: RepairJob, charge: Double) {
    val name = job.service.ifBlank { job.device }.trim()
    val code = ServiceCharges.barcodeFor(name)
    val amount = CurrencyUtils.round3(charge)
    val product = repository.getProductByBarcode(code) ?: Product(
        barcode = code, name = name, price = amount, category = ServiceCharges.CATEGORY,
        stockQuantity = ServiceCharges.UNLIMITED_STOCK, vatPercent = settings.value.vatRatePercent,
    ).let { it.copy(id = repository.addProduct(it)) }
    // Listeners of a line that left the cart unsold are stale; same-named lines still in it stay.
    if (_uiState.value.cartItems.none { it.product.barcode == code }) pendingServiceBills.remove(code)?.forEach { it.cancel() }
    val listener = viewModelScope.launch(start = CoroutineStart.UNDISPATCHED) {
        val (_, receipt) = paymentEvents.first { (_, r) -> r.items.any { it.product.barcode == code } }
        withContext(Dispatchers.IO) {
            QuickSaleStore.put(receipt.transactionId, mapOf(code to job.cost))
            updateQuickServiceJob(
                job.copy(status = RepairJobStatus.DELIVERED, finalCharge = amount,
                    deliveredAt = CurrencyUtils.nowTimestamp()),
                receipt.transactionId,
            )
        }
        reloadServiceJobs()
    }
    pendingServiceBills.getOrPut(code) { mutableListOf() }.add(listener)
    repository.addToCart(product.id, 1, customUnitPrice = amount)
}
