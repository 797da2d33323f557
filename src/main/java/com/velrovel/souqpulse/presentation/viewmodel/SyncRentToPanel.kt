/*
 * Pushes rent JSON to the panel after an optional delay, skipping unchanged data.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.utils.WebSyncManager
import kotlinx.coroutines.delay

internal suspend fun PosViewModel.syncRentToPanel(
    delayMs: Long,
    uid: String,
    settings: PosSettings
) {
    try {
        if (delayMs > 0) delay(delayMs)
        val json = WebSyncManager.rentJson(uid, settings.rentShopOnly)
        if (json == lastRentJson) return
        if (WebSyncManager.syncRent(panelUrl(settings), settings.cPanelSecretKey, json)) {
            // Cached only on success, so a failed upload is retried on the next call.
            lastRentJson = json
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
