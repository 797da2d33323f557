/*
 * Builds supplier JSON from purchases, payments and returns and uploads it unless it equals the
 * last successful upload.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.utils.PurchaseStore
import com.velrovel.souqpulse.utils.WebSyncManager
import com.velrovel.souqpulse.utils.syncSuppliers

internal suspend fun PosViewModel.syncSuppliersToPanel(
    uid: String,
    settings: PosSettings
) {
    try {
        val json = WebSyncManager.suppliersJson(
            uid,
            PurchaseStore.getAll(),
            PurchaseStore.payments(),
            PurchaseStore.returns()
        )
        if (json == lastSuppliersJson) return
        val (ok, _) = WebSyncManager.syncSuppliers(
            panelUrl(settings), settings.cPanelSecretKey, json
        )
        // A failure keeps the old cache, so the next call resends; exceptions are only printed.
        if (ok) lastSuppliersJson = json
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
