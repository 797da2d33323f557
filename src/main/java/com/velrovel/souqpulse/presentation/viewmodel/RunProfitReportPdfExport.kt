/*
 * Exports a profit-and-loss PDF for a chosen period. It works out a millisecond range, picks the
 * matching transactions, builds the period and branch labels, asks for a save location, writes the
 * PDF on the IO dispatcher, and opens the file if that succeeds. Every exit calls onComplete once:
 * cancellation, headless mode, failure, thrown errors and success.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.utils.ProfitPdfPeriod
import com.velrovel.souqpulse.utils.ProfitReportPdf

import java.awt.GraphicsEnvironment

import kotlinx.coroutines.Dispatchers

internal suspend fun PosViewModel.runProfitReportPdfExport(
    onComplete: (success: Boolean, message: String) -> Unit,
    period: ProfitPdfPeriod
) {
    try {
        // A headless JVM cannot show the save dialog, so the export stops before reading any
        // state.
        if (GraphicsEnvironment.isHeadless()) {
            onComplete(false, "Headless mode")
            return
        }

        // SHOWN uses the on-screen filtered list; other periods filter all
        // transactions by the period range and the branch/cashier filters.
        val state = _uiState.value
        val branchFilter = state.reportBranchFilter
        val cashierFilter = state.reportCashierFilter

        val day = 86_400_000L
        val now = System.currentTimeMillis()
        val fmt = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.ENGLISH)

        val (from, to) = when (period) {
            ProfitPdfPeriod.SHOWN -> state.reportFromMillis to state.reportToMillis
            // This spans now minus 9 days through the end of today, so today is one of the ten
            // days.
            ProfitPdfPeriod.DAYS_10 -> startOfDay(now - 9 * day) to endOfDay(now)
            ProfitPdfPeriod.DAYS_30 -> startOfDay(now - 29 * day) to endOfDay(now)
            ProfitPdfPeriod.THIS_MONTH -> {
                val cal = java.util.Calendar.getInstance()
                cal.timeInMillis = startOfDay(now)
                // Day 1 is set after startOfDay(now), so the time of day comes from startOfDay: on
                // the 17th this gives the 1st of the same month.
                cal.set(java.util.Calendar.DAY_OF_MONTH, 1)
                cal.timeInMillis to endOfDay(now)
            }
            ProfitPdfPeriod.LAST_MONTH -> {
                val cal = java.util.Calendar.getInstance()
                cal.timeInMillis = startOfDay(now)
                cal.set(java.util.Calendar.DAY_OF_MONTH, 1)
                val thisMonthStart = cal.timeInMillis
                // One millisecond before this month's first day falls in the previous month, and
                // that month's day 1 starts the range. With now in March, the range covers
                // February.
                val lastEnd = thisMonthStart - 1
                val lastCal = java.util.Calendar.getInstance()
                lastCal.timeInMillis = startOfDay(lastEnd)
                lastCal.set(java.util.Calendar.DAY_OF_MONTH, 1)
                lastCal.timeInMillis to lastEnd
            }
        }

        val source = when (period) {
            ProfitPdfPeriod.SHOWN -> state.filteredTransactions
            else -> state.transactionsList
                .filter { it.timestampMillis in from..to }
                .filter { branchFilter == null || it.branchId == branchFilter }
                .filter { cashierFilter == null || it.cashierName.trim().equals(cashierFilter, ignoreCase = true) }
        }

        val periodLabel = when {
            // Outside the all-time view, the printed end date is capped at now, so a range ending
            // later never prints a future date.
            period == ProfitPdfPeriod.SHOWN && _salesReportPeriod.value == SalesReportPeriod.ALL_TIME ->
                "All time"
            else -> "${fmt.format(java.util.Date(from))} to ${fmt.format(java.util.Date(minOf(to, now)))}"
        }
        val branchLabel = if (branchFilter != null)
            // A branch id missing from the loaded branches is labelled "Main Branch".
            _branches.value.find { it.id == branchFilter }?.name ?: "Main Branch"
        else "All Branches"

        val suggested = ProfitReportPdf.fileName(periodLabel, branchLabel)
        val targetFile = chooseFile(
            "Export Profit & Loss PDF", save = true,
            defaultName = suggested,
            description = "PDF Files", extension = "pdf"
        )

        if (targetFile == null) {
            onComplete(false, "Cancelled")
            return
        }

        // The Boolean from the export decides both whether the file opens and which message is shown.
        val success = kotlinx.coroutines.withContext(Dispatchers.IO) {
            exportProfitReportSuccess(source, state, from, to, periodLabel, branchLabel, targetFile)
        }

        if (success) {
            openFile(targetFile)
        }

        val msg = if (success) {
            t(
                "Profit report saved to ${targetFile.name}",
                "تم حفظ تقرير الربح في ${targetFile.name}",
                "লাভ-লোকসান রিপোর্ট ${targetFile.name}-এ সংরক্ষিত হয়েছে"
            )
        } else {
            t("Failed to write PDF file", "تعذّر حفظ ملف PDF", "PDF ফাইল সংরক্ষণ করা যায়নি")
        }
        notify(msg)
        // The absolute path is passed whether or not the write succeeded.
        onComplete(success, targetFile.absolutePath)
    } catch (e: Throwable) {
        e.printStackTrace()
        notify(t("PDF export failed", "فشل تصدير PDF", "PDF এক্সপোর্ট ব্যর্থ") + ": ${e.localizedMessage}")
        onComplete(false, e.localizedMessage ?: e.toString())
    }
}
