/*
 * Posts rent data under sync_rent. It counts as a success only if the post succeeds and the
 * response body does not contain "taken":false.
 */
package com.velrovel.souqpulse.utils

class SyncRentRequest(
    private val serverUrl: String,
    private val apiKey: String,
    private val json: String,
) {
    suspend operator fun invoke(): Boolean {
        val (ok, body) = WebSyncManager.post(serverUrl, apiKey, "sync_rent", json)
        return ok && !body.contains("\"taken\":false")
    }
}
