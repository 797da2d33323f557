/*
 * Exports the filtered sales transactions to a PDF file chosen through chooseFile, with rendering
 * handed to PdfUtils.exportSalesToPdf along with shopAt(). The headless check, cancel handling,
 * notify message and single onComplete call follow the same order as the CSV export.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import java.awt.GraphicsEnvironment

import com.velrovel.souqpulse.utils.PdfUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Export the currently filtered sales transactions to a PDF report. */
suspend fun PosViewModel.exportSalesReportPdf(onComplete: (Boolean, String) -> Unit) {
    try {
        if (GraphicsEnvironment.isHeadless()) {
            onComplete(false, "Headless mode"); return
        }
        val currentFiltered = _uiState.value.filteredTransactions
        val currentSettings = _settings.value

        val file = chooseFile("Export Sales Report PDF", save = true, defaultName = "GPOS_Sales_Report_${_salesReportPeriod.value.name}.pdf", description = "PDF Files", extension = "pdf")

        if (file == null) {
            onComplete(false, "Cancelled")
            return
        }

        // Unlike the CSV path, success here is the Boolean returned by PdfUtils, so a false result
        // is reported without an exception.
        val success = withContext(Dispatchers.IO) {
            PdfUtils.exportSalesToPdf(
                currentFiltered,
                shopAt(),
                file
            )
        }
        notify(if (success) t("Sales report saved to ${file.name}", "تم حفظ تقرير المبيعات في ${file.name}", "বিক্রয় রিপোর্ট ${file.name}-এ সংরক্ষিত হয়েছে") else t("Failed to write PDF file", "تعذّر حفظ ملف PDF", "PDF ফাইল সংরক্ষণ করা যায়নি"))
        // The absolute path is passed even when success is false, so callers must check the flag
        // before using the file.
        onComplete(success, file.absolutePath)
    } catch (e: Throwable) {
        // Exceptions from the picker or the PDF writer are logged and turned into a failure
        // notification and a false callback.
        e.printStackTrace()
        notify(t("PDF export failed", "فشل تصدير PDF", "PDF এক্সপোর্ট ব্যর্থ") + ": ${e.localizedMessage}")
        onComplete(false, e.localizedMessage ?: e.toString())
    }
}
