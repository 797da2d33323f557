/*
 * Sends a receipt to the ESC/POS printer with autoCut off, then shows either a fixed success
 * message or the printer's own message behind a translated prefix.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.utils.EscPosHardwarePrinter
import com.velrovel.souqpulse.utils.ReceiptData

internal suspend fun PosViewModel.printReceiptCopy(receiptData: ReceiptData, settings: PosSettings) {
    val (ok, msg) = EscPosHardwarePrinter.printReceipt(receiptData, settings, autoCut = false)
    notify(
        if (ok) t("Receipt sent to printer", "تم إرسال الإيصال إلى الطابعة", "রসিদ প্রিন্টারে পাঠানো হয়েছে")
        else "${t("Printer", "الطابعة", "প্রিন্টার")}: $msg",
    )
}
