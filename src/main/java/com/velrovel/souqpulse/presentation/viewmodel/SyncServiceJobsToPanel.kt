/*
 * Uploads all service jobs as JSON to the panel, skipping the call when the JSON equals the last
 * one sent successfully.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.utils.ServiceJobStore
import com.velrovel.souqpulse.utils.WebSyncManager

internal suspend fun PosViewModel.syncServiceJobsToPanel(
    uid: String,
    settings: PosSettings
) {
    try {
        val json = WebSyncManager.serviceJobsJson(uid, ServiceJobStore.getAll())
        if (json == lastServiceJson) return
        // Second result is ignored; only the success flag controls caching.
        val (ok, _) = WebSyncManager.syncServiceJobs(
            panelUrl(settings), settings.cPanelSecretKey, json
        )
        if (ok) lastServiceJson = json
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
