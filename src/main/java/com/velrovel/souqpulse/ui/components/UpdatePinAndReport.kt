/*
 * Runs a PIN change off the main thread, then writes the outcome into Compose state for the
 * settings UI to show.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState
import com.velrovel.souqpulse.utils.AppLanguage
import com.velrovel.souqpulse.utils.AuthManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun updatePinAndReport(
    lang: AppLanguage,
    oldPin: String,
    newPin: String,
    passChecking: MutableState<Boolean>,
    pinMessage: MutableState<Pair<Boolean, String>?>,
    oldPinState: MutableState<String>,
    newPinState: MutableState<String>
) {
    val res = withContext(Dispatchers.Default) { AuthManager.updatePin(oldPin, newPin) }
    passChecking.value = false
    pinMessage.value = res.first to localizeAuthMessage(lang, res.second)
    // Only a successful change clears both typed PINs; on failure they stay so the user can
    // correct them.
    if (res.first) { oldPinState.value = ""; newPinState.value = "" }
}
