package com.velrovel.souqpulse.utils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Branch stock transfers.
internal suspend fun WebSyncManager.syncTransfers(serverUrl: String, apiKey: String, json: String) =
    withContext(Dispatchers.IO) { post(serverUrl, apiKey, "sync_branch_transfers", json) }
