/*
 * Exports prepared report sections to a PDF the user picks. It builds period and branch labels
 * from view-model state, asks for a file, writes it on the IO dispatcher, then opens it and shows
 * a notice. Headless mode, cancellation and thrown errors also end in onComplete, carrying a
 * reason instead of a path.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.utils.AllReportPdf
import java.awt.GraphicsEnvironment
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun PosViewModel.exportAllReportPdfBody(
    onComplete: (success: Boolean, path: String) -> Unit,
    headline: List<Pair<String, String>>,
    sections: List<AllReportPdf.Section>,
    title: String,
) {
    try {
        // No file dialog can be shown without a display, so the export fails at once.
        if (GraphicsEnvironment.isHeadless()) { onComplete(false, "Headless mode"); return }
        val state  = _uiState.value
        val now    = System.currentTimeMillis()
        val dateFmt= SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        // The end date is clamped to now, so a window ending next month prints today's date.
        val periodLabel = if (_salesReportPeriod.value == SalesReportPeriod.ALL_TIME) "All time"
                          else "${dateFmt.format(Date(state.reportFromMillis))} to ${dateFmt.format(Date(minOf(state.reportToMillis, now)))}"
        // A null filter means all branches, and an id with no matching branch prints as "Main
        // Branch".
        val branchLabel = state.reportBranchFilter?.let { id ->
            _branches.value.firstOrNull { it.id == id }?.name ?: "Main Branch"
        } ?: "All Branches"
        val suggested = AllReportPdf.fileName(periodLabel, branchLabel)
        // A null result from chooseFile counts as cancellation.
        val file = chooseFile("Export All Report PDF", true, suggested,
                              "PDF Files", "pdf") ?: run {
            onComplete(false, "Cancelled"); return
        }

        val ok = withContext(Dispatchers.IO) { exportAllReportPdfSuccess(headline, sections, title, periodLabel, branchLabel, file) }
        // The file is opened only after a successful write.
        if (ok) openFile(file)
        val msg = if (ok) t(
            "All report saved to ${file.name}",
            "تم حفظ التقرير الشامل في ${file.name}", "সব রিপোর্ট ${file.name}-এ সংরক্ষিত হয়েছে"
        ) else t("Failed to write PDF file", "تعذّر حفظ ملف PDF", "PDF ফাইল সংরক্ষণ করা যায়নি")
        notify(msg)
        onComplete(ok, file.absolutePath)
    } catch (e: Throwable) {
        e.printStackTrace()
        notify(t("PDF export failed", "فشل تصدير PDF", "PDF এক্সপোর্ট ব্যর্থ") + ": ${e.localizedMessage}")
        // Falls back to toString when the exception has no message.
        onComplete(false, e.localizedMessage ?: e.toString())
    }
}
