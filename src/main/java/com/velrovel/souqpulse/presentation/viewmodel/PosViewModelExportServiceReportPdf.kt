/*
 * Exports the repair-service charges for the Sales Report's current period and branch filter as a
 * PDF. It takes a snapshot of view-model state, builds the job list with
 * ServiceCharges.reportJobs, works out period, branch and customer labels, asks for a target file,
 * then writes it with ServiceReportPdf.export. Results go back through onComplete: false with a
 * reason for headless mode, a cancel or an exception, otherwise the write result and the file's
 * absolute path.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.domain.model.ServiceCharges
import com.velrovel.souqpulse.domain.model.ServiceJob
import com.velrovel.souqpulse.utils.ServiceReportPdf
import java.awt.GraphicsEnvironment
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Saves the current Sales-Report period + branch as a PDF of the
 * repair-service charges.
 */
suspend fun PosViewModel.exportServiceReportPdf(onComplete: (Boolean, String) -> Unit) {
    try {
        // Without a display no file dialog can open, so the export stops here.
        if (GraphicsEnvironment.isHeadless()) {
            onComplete(false, "Headless mode"); return
        }
        val state = _uiState.value
        val matchedQuick = ServiceCharges.matchQuick(_serviceJobs.value, state.transactionsList).second
        // No repair job is taken over as a quick service here, so this list stays empty
        val quickServices = _serviceJobs.value
            .filter { false }.map { j -> ServiceJob(
                j.id, j.deliveredAt,
                runCatching {
                    LocalDateTime.parse(
                        j.deliveredAt.trim().replace(' ', 'T').take(19)
                    ).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
                }.getOrDefault(0L),
                0L, j.service.ifBlank { j.device },
                listOf(j.device.takeIf { it != j.service }, j.note)
                    .filterNotNull().filter { it.isNotBlank() }.joinToString(" · "),
                null, 1, j.finalCharge, false, "", j.receivedBy, j.cost, false
            ) }
        // Jobs are chosen against the filtered transactions, and all service jobs and the full
        // transaction list are passed in as well.
        val jobs = ServiceCharges.reportJobs(
            state.filteredTransactions,
            _serviceJobs.value,
            state.transactionsList
        ) + quickServices
        // Unknown branch ids read "Main Branch", and this lambda is also handed to the PDF writer.
        val branchName: (Long) -> String = { id ->
            _branches.value.firstOrNull { it.id == id }?.name ?: "Main Branch"
        }
        // A null filter means all branches.
        val branchLabel = state.reportBranchFilter?.let { branchName(it) } ?: "All Branches"
        val periodLabel = when (_salesReportPeriod.value) {
            SalesReportPeriod.TODAY    -> "Today"
            SalesReportPeriod.DAYS_3   -> "Last 3 days"
            SalesReportPeriod.MONTH_1  -> "Last 30 days"
            SalesReportPeriod.YEAR_1   -> "Last 12 months"
            SalesReportPeriod.ALL_TIME -> "All time"
            SalesReportPeriod.CUSTOM   -> {
                // Custom ranges print both ends as yyyy-MM-dd in the JVM's default time zone.
                val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
                "${fmt.format(Date(state.reportFromMillis))} to ${fmt.format(Date(state.reportToMillis))}"
            }
        }
        // Name and phone are joined by " · " with blank parts skipped, so a customer with both
        // blank gives an empty string, while a null or unknown id gives "Walk-in".
        val customerName: (Long?) -> String = { id ->
            id?.let { cid ->
                state.customersList.firstOrNull { it.id == cid }?.let { c ->
                    listOf(c.name, c.phone).filter { s -> s.isNotBlank() }.joinToString(" · ")
                }
            } ?: "Walk-in"
        }

        // The suggested file name comes from both labels, and a null choice reports "Cancelled".
        val file = chooseFile(
            "Export Service Charges PDF",
            true,
            ServiceReportPdf.fileName(periodLabel, branchLabel),
            "PDF Files",
            "pdf"
        ) ?: run { onComplete(false, "Cancelled"); return }

        val ok = withContext(Dispatchers.IO) {
            ServiceReportPdf.export(
                jobs = jobs, settings = shopAt(), periodLabel = periodLabel, branchLabel = branchLabel,
                branchName = branchName,
                customerName = customerName,
                target = file
            )
        }
        // The file is opened only after a successful write.
        if (ok) openFile(file)
        notify(
            if (ok) t("Service report saved to ${file.name}",
                      "تم حفظ تقرير الخدمات في ${file.name}",
                      "সার্ভিস রিপোর্ট ${file.name}-এ সংরক্ষিত হয়েছে")
            else t("Failed to write PDF file", "تعذّر حفظ ملف PDF", "PDF ফাইল সংরক্ষণ করা যায়নি")
        )
        onComplete(ok, file.absolutePath)
    } catch (e: Throwable) {
        // Any Throwable from the dialog or the writer is logged, shown to the user, and reported
        // with its message or, if that is null, its text form.
        e.printStackTrace()
        notify(t("PDF export failed", "فشل تصدير PDF", "PDF এক্সপোর্ট ব্যর্থ") + ": ${e.localizedMessage}")
        onComplete(false, e.localizedMessage ?: e.toString())
    }
}
