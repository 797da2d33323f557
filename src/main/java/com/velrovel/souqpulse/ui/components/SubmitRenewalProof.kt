/*
 * Submits a renewal payment proof and refreshes the dialog state. The image is encoded to bytes,
 * then passed to sendProof with the proof method, plan choice and trimmed reference. The returned
 * message becomes the English notice, next to fixed Arabic and Bengali texts. Success clears the
 * form, sets watching and starts a reload through scope. Any thrown error shows its message
 * instead.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState
import com.velrovel.souqpulse.utils.AppLanguage
import com.velrovel.souqpulse.utils.RenewPay
import java.awt.image.BufferedImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Sends the proof image with the chosen method and reference, then reloads the renew options.
internal suspend fun submitRenewalProof(
    sendProof: suspend (String, String, String, ByteArray) -> String,
    img: BufferedImage,
    proofMethod: MutableState<String>,
    choice: MutableState<String>,
    reference: MutableState<String>,
    lang: AppLanguage,
    notice: MutableState<Pair<Boolean, String>?>,
    shot: MutableState<BufferedImage?>,
    watching: MutableState<Boolean>,
    scope: CoroutineScope,
    load: suspend () -> RenewPay.Options,
    opts: MutableState<RenewPay.Options?>,
    loadError: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    runCatching {
        // Encoding runs on Dispatchers.Default, so this CPU work does not hold the caller's
        // dispatcher.
        val bytes = withContext(Dispatchers.Default) { shotBytes(img) }
        sendProof(proofMethod.value, choice.value,
            reference.value.trim(), bytes)
    }.onSuccess { msg ->
        notice.value = true to renewDialogText(lang, msg,
            "تم إرسال الدفع. يتجدد GPOS فور مراجعته.",
            "পেমেন্ট পাঠানো হয়েছে। যাচাই হলেই GPOS নবায়ন হবে।")
        shot.value = null
        reference.value = ""
        watching.value = true
        scope.renewDialogReload(load, opts, loadError, choice, proofMethod)
    }.onFailure { e ->
        notice.value = false to (e.message ?: "Error")
    }
    // Reached on both paths, so busy is released after either success or failure.
    busy.value = false
}
