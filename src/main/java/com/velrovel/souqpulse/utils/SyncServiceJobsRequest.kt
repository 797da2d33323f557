/*
 * Posts a prebuilt service-jobs JSON body under the sync_service_jobs action and returns
 * WebSyncManager's result pair unchanged.
 */
package com.velrovel.souqpulse.utils

class SyncServiceJobsRequest(
    private val serverUrl: String,
    private val apiKey: String,
    private val json: String,
) {
    suspend operator fun invoke(): Pair<Boolean, String> = WebSyncManager.post(serverUrl, apiKey, "sync_service_jobs", json)
}
