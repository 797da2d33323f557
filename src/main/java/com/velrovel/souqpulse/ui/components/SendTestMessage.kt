/*
 * Runs the supplied send-test function with the given settings, stores its success flag and
 * message, then clears busy.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState
import com.velrovel.souqpulse.presentation.viewmodel.PosSettings

internal suspend fun sendTestMessage(
    sendTest: suspend (PosSettings) -> Pair<Boolean, String>,
    settings: PosSettings,
    result: MutableState<Pair<Boolean, String>?>,
    busy: MutableState<Boolean>,
) {
    val r = sendTest(settings)
    // The result is written before busy clears, so a reader that sees busy false finds the result
    // already set.
    result.value = r
    busy.value = false
}
