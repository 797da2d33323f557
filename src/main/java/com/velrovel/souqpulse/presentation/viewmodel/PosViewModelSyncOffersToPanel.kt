/*
 * Pushes the offers snapshot to the panel URL derived from settings, and keeps lastOffersJson as
 * the record of the last accepted push.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.utils.OfferStore
import com.velrovel.souqpulse.utils.WebSyncManager

/** Push every persisted offer to the panel.
 *  Mirrors syncDuesToPanel: de-duped via lastOffersJson. */
internal suspend fun PosViewModel.syncOffersToPanel(uid: String, settings: PosSettings) {
    // Failures are printed and swallowed, and lastOffersJson stays unchanged, so a later call
    // resends the offers.
    try {
        val json = WebSyncManager.offersJson(uid, OfferStore.getAll())
        if (json == lastOffersJson) return
        val r = WebSyncManager.syncOffers(panelUrl(settings), settings.cPanelSecretKey, json)
        if (r.first) lastOffersJson = json
    } catch (e: Exception) { e.printStackTrace() }
}
