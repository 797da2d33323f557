/*
 * Runs the stamp picker off the main thread. When it returns a path, it clears the failure flag
 * and passes settings with the new receiptStampPath to onSettingsChange.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState
import com.velrovel.souqpulse.presentation.viewmodel.PosSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun applyStampPath(
    onSettingsChange: (PosSettings) -> Unit,
    settings: PosSettings,
    uploadTitle: String,
    stampFailed: MutableState<Boolean>
) {
    // A null path leaves settings and the flag unchanged.
    withContext(Dispatchers.IO) { pickStampPath(uploadTitle, stampFailed) }?.let { p ->
        stampFailed.value = false
        onSettingsChange(settings.copy(receiptStampPath = p))
    }
}
