/*
 * Fetches a payment link for the current choice through paypal, opens it in the browser, and posts
 * a localized success or error notice.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState
import com.velrovel.souqpulse.utils.AppLanguage
import com.velrovel.souqpulse.utils.RenewPay

internal suspend fun openPaypalCheckout(
    paypal: suspend (String) -> String,
    choice: MutableState<String>,
    watching: MutableState<Boolean>,
    lang: AppLanguage,
    notice: MutableState<Pair<Boolean, String>?>,
    busy: MutableState<Boolean>,
) {
    runCatching { paypal(choice.value) }.onSuccess { link ->
        when {
            // A blank link and a browser that fails to open both lead to the same error notice.
            // isBlank is checked first, so openBrowser never gets an empty link.
            !link.isBlank() && RenewPay.openBrowser(link) ->
                {
                    // Watching starts only once the browser has opened.
                    watching.value = true
                    notice.value = true to renewDialogText(lang,
                    "The payment page is open in your browser. Pay there — GPOS renews by itself as soon as the payment is done.",
                    "صفحة الدفع مفتوحة في المتصفح. ادفع هناك — يتجدد GPOS تلقائياً بعد الدفع.",
                    "পেমেন্টের পেজ ব্রাউজারে খুলেছে। সেখানে পেমেন্ট করুন — পেমেন্ট হলেই GPOS নিজে থেকে নবায়ন হবে।")
                }
            else -> notice.value = false to renewDialogText(lang,
                "Could not open the browser.", "تعذر فتح المتصفح.", "ব্রাউজার খোলা যায়নি।")
        }
    }.onFailure { e -> notice.value = false to (e.message ?: "Error") }
    // Cleared after every outcome.
    busy.value = false
}
