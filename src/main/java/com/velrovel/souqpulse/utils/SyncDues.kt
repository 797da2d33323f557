package com.velrovel.souqpulse.utils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Uploads pre-built dues JSON to the `sync_dues` endpoint.
 */
internal suspend fun WebSyncManager.syncDues(serverUrl: String, apiKey: String, json: String): Pair<Boolean, String> =
    withContext(Dispatchers.IO) { post(serverUrl, apiKey, "sync_dues", json) }
