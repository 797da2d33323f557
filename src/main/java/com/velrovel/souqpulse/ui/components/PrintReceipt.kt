/*
 * Builds a PDF from the receipt data off the calling thread, tries to open it in the default
 * viewer, and writes the outcome to a localized status.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState
import com.velrovel.souqpulse.utils.InvoicePdf
import com.velrovel.souqpulse.utils.ReceiptData
import com.velrovel.souqpulse.utils.tr
import java.awt.Desktop
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun printReceipt(receiptData: ReceiptData, printStatusText: MutableState<String>) {
    // A null result from the IO dispatcher means that PDF creation failed.
    val pdfFile = withContext(Dispatchers.IO) { InvoicePdf.create(receiptData) }
    if (pdfFile != null) {
        // A failure to open the viewer is ignored, so the saved-path message still appears.
        try { Desktop.getDesktop().open(pdfFile) } catch (_: Exception) { }
        printStatusText.value = tr(receiptData.language, "PDF saved", "تم حفظ PDF", "PDF সংরক্ষিত") + ": " + pdfFile.absolutePath
    } else {
        printStatusText.value = tr(receiptData.language, "Could not create the PDF", "تعذّر إنشاء ملف PDF", "PDF তৈরি করা যায়নি")
    }
}
