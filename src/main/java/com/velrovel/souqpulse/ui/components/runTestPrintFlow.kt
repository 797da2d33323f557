/*
 * Drives a test print for the UI. It marks printing busy, shows a localized progress message, and
 * sends the receipt on the IO dispatcher. It then replaces the message with localized success or
 * failure text.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState

import com.velrovel.souqpulse.presentation.viewmodel.PosSettings
import com.velrovel.souqpulse.utils.AppLanguage
import com.velrovel.souqpulse.utils.tr

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun runTestPrintFlow(
    lang: AppLanguage,
    isTestingPrint: MutableState<Boolean>,
    testPrintResult: MutableState<Pair<Boolean, String>?>,
    settings: PosSettings
) {
    isTestingPrint.value = true
    // The pending message carries true in the flag slot until the real outcome overwrites it.
    testPrintResult.value = true to tr(
        lang,
        "Sending test receipt to the printer...",
        "جارٍ إرسال إيصال تجريبي إلى الطابعة...",
        "প্রিন্টারে টেস্ট রসিদ পাঠানো হচ্ছে..."
    )
    val result = withContext(Dispatchers.IO) {
        runTestPrint(settings)
    }
    val msg = if (result.first) {
        tr(lang, "Test receipt sent to the printer.", "تم إرسال الإيصال التجريبي إلى الطابعة.", "টেস্ট রসিদ প্রিন্টারে পাঠানো হয়েছে।")
    } else {
        "${tr(lang, "Printing failed", "فشلت الطباعة", "প্রিন্ট ব্যর্থ হয়েছে")}: ${result.second}"
    }
    testPrintResult.value = result.first to msg
    isTestingPrint.value = false
}
