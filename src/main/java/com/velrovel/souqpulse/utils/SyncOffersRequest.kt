/*
 * Posts a prebuilt offers JSON body under the sync_offers action and returns WebSyncManager's
 * result pair unchanged.
 */
package com.velrovel.souqpulse.utils

class SyncOffersRequest(
    private val serverUrl: String,
    private val apiKey: String,
    private val json: String,
) {
    suspend operator fun invoke(): Pair<Boolean, String> = WebSyncManager.post(serverUrl, apiKey, "sync_offers", json)
}
