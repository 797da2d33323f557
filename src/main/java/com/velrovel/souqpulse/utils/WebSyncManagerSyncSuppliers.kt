/*
 * Posts the caller's prebuilt JSON unchanged to the sync_suppliers action on the IO dispatcher.
 */
package com.velrovel.souqpulse.utils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun WebSyncManager.syncSuppliers(serverUrl: String, apiKey: String, json: String) =
    withContext(Dispatchers.IO) { post(serverUrl, apiKey, "sync_suppliers", json) }
