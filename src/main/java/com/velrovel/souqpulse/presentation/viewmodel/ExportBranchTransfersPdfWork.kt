/*
 * Builds a branch-transfer PDF report for the current report filters. It loads the transfers off
 * the main thread and derives period and branch labels. It asks for a target file named from those
 * labels, writes the PDF on the IO dispatcher, then opens the file and posts a localized notice.
 * Every exit reports through onComplete with a success flag and a path or reason.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.utils.BranchTransferPdf

import java.awt.GraphicsEnvironment
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun PosViewModel.exportBranchTransfersPdfWork(onComplete: (Boolean, String) -> Unit) {
    try {
        // Quits before any loading when no display is available.
        if (GraphicsEnvironment.isHeadless()) {
            onComplete(false, "Headless mode"); return
        }
        val state = _uiState.value
        val transfers = withContext(Dispatchers.IO) { loadBranchTransfers(state) }
        // Unknown branch ids fall back to "Main Branch"; a null filter gives "All Branches"
        // instead.
        fun branchName(id: Long) = _branches.value.find { it.id == id }?.name ?: "Main Branch"
        val branchLabel = state.reportBranchFilter?.let { branchName(it) } ?: "All Branches"
        val periodLabel = when (_salesReportPeriod.value) {
            SalesReportPeriod.TODAY -> "Today"; SalesReportPeriod.DAYS_3 -> "Last 3 days"
            SalesReportPeriod.MONTH_1 -> "Last 30 days"; SalesReportPeriod.YEAR_1 -> "Last 12 months"
            SalesReportPeriod.ALL_TIME -> "All time"
            // Custom ranges print both report bounds as yyyy-MM-dd with an English locale, so the
            // label does not change with the default locale.
            SalesReportPeriod.CUSTOM -> SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).let {
                "${it.format(Date(state.reportFromMillis))} to ${it.format(Date(state.reportToMillis))}"
            }
        }
        val file: File? = chooseFile(
            "Export Branch Transfers PDF", true,
            BranchTransferPdf.fileName(periodLabel, branchLabel),
            "PDF Files", "pdf")
        // A dismissed chooser ends with failure and the reason "Cancelled", and nothing is
        // written.
        if (file == null) { onComplete(false, "Cancelled"); return }
        val success = withContext(Dispatchers.IO) {
            exportBranchTransfersPdfSuccess(transfers,
                periodLabel = periodLabel, branchLabel = branchLabel,
                branchName = { id -> branchName(id) }, file = file) }
        if (success) openFile(file)
        notify(if (success) t("Transfers report saved to ${file.name}",
            "تم حفظ تقرير النقل في ${file.name}", "ট্রান্সফার রিপোর্ট ${file.name}-এ সংরক্ষিত হয়েছে")
        else t("Failed to write PDF file", "تعذّر حفظ ملف PDF", "PDF ফাইল সংরক্ষণ করা যায়নি"))
        onComplete(success, file.absolutePath)
    } catch (unexpected: Throwable) {
        // Any throwable from loading, choosing or writing is logged, shown to the user and passed
        // to onComplete as its message.
        unexpected.printStackTrace()
        notify(t("PDF export failed", "فشل تصدير PDF", "PDF এক্সপোর্ট ব্যর্থ") +
            ": ${unexpected.localizedMessage}")
        onComplete(false, unexpected.localizedMessage ?: unexpected.toString())
    }
}
