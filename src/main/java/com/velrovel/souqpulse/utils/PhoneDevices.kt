/*
 * The phones paired to this shop through the panel (the phone companion that sends repair jobs,
 * used buys and supplier payments). refresh reloads the list.
 */
package com.velrovel.souqpulse.utils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object PhoneDevices {

    data class Phone(val id: String, val name: String, val user: String, val lastSeen: String)

    private val _phones = MutableStateFlow<List<Phone>>(emptyList())
    val phones: StateFlow<List<Phone>> = _phones.asStateFlow()

    /** Reloads the paired phones; on failure the last list stays and null is returned. */
    suspend fun refresh(serverUrl: String, apiKey: String, storeUid: String): List<Phone>? = withContext(Dispatchers.IO) {
        val body = JSONObject().put("store_uid", storeUid).put("app_version", "1.9.91").toString()
        val (ok, reply) = WebSyncManager.post(serverUrl, apiKey, "phone_devices", body)
        if (!ok) return@withContext null
        RemoteChanges.lastOkAt = System.currentTimeMillis()
        val arr = runCatching { JSONObject(reply).optJSONArray("devices") }.getOrNull() ?: JSONArray()
        val list = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map {
            Phone(it.optString("id"), it.optString("name"), it.optString("user"), it.optString("last_seen"))
        }
        _phones.value = list
        list
    }
}
