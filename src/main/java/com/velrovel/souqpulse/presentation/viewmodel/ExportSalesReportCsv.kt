/*
 * Writes the view model's filtered transactions to a CSV file chosen through chooseFile, then
 * reports the result twice: a localized message through notify, and a success flag with the file
 * path or a reason through onComplete. Every exit path, including exceptions, calls onComplete
 * exactly once.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.utils.CsvUtils
import java.awt.GraphicsEnvironment

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Export the currently filtered transactions to CSV. */
suspend fun PosViewModel.exportSalesReportCsv(onComplete: (Boolean, String) -> Unit) {
    try {
        // In headless mode it returns before any file is chosen.
        if (GraphicsEnvironment.isHeadless()) {
            onComplete(false, "Headless mode"); return
        }
        // The list is captured once, so the rows written and the count in the message below always
        // come from the same snapshot.
        val currentFiltered = _uiState.value.filteredTransactions

        val file = chooseFile("Export Sales Report CSV", save = true, defaultName = "GPOS_Sales_Report_${_salesReportPeriod.value.name}.csv", description = "CSV Files", extension = "csv")

        // A null file means no file was chosen, and the callback gets "Cancelled" instead of a
        // path.
        if (file == null) {
            onComplete(false, "Cancelled")
            return
        }

        // The file is built and written on the IO dispatcher, and the block yields true once
        // writeText returns, so write errors arrive as exceptions in the catch below.
        val success = withContext(Dispatchers.IO) {
            val sb = StringBuilder()
            // Header
            sb.appendLine("Receipt #,Date,Items Count,Subtotal,Tax,Discount,Total,Payment Method,Reference")
            // Rows
            currentFiltered.forEach { txn ->
                sb.appendLine(
                    "${txn.id}," +
                    "${txn.timestamp}," +
                    "${txn.items.size}," +
                    "${txn.subtotal}," +
                    "${txn.vatAmount}," +
                    "${txn.discountAmount}," +
                    "${txn.totalAmount}," +
                    "${CsvUtils.escapeCsv(txn.paymentMethod)}," +
                    CsvUtils.escapeCsv(txn.remoteRef)
                )
            }
            file.writeText(sb.toString())
            true
        }

        notify(if (success) t("Exported ${currentFiltered.size} sales records to ${file.name}", "تم تصدير ${currentFiltered.size} سجل مبيعات إلى ${file.name}", "${currentFiltered.size}টি বিক্রয় রেকর্ড ${file.name}-এ এক্সপোর্ট হয়েছে") else t("Failed to write CSV file", "تعذّر حفظ ملف CSV", "CSV ফাইল সংরক্ষণ করা যায়নি"))
        onComplete(success, file.absolutePath)
    } catch (e: Throwable) {
        // Any Throwable, from chooseFile or the write, ends here, and the callback message falls
        // back to toString() when localizedMessage is null.
        e.printStackTrace()
        notify(t("CSV export failed", "فشل تصدير CSV", "CSV এক্সপোর্ট ব্যর্থ") + ": ${e.localizedMessage}")
        onComplete(false, e.localizedMessage ?: e.toString())
    }
}
