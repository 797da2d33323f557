/*
 * Changes sent to this shop through the panel: from the panel itself or from the phone companion
 * (rentals, service jobs, repair jobs and used buys taken on the phone, supplier payments, web
 * orders, a login reset). Each change has an id, a kind, a reference and a JSON payload. The
 * handlers apply them; a change is acknowledged once applied so the panel stops sending it.
 */
package com.velrovel.souqpulse.utils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object RemoteChanges {

    data class Change(val id: Long, val kind: String, val ref: String, val payload: String)

    /** Time (epoch ms) of the last good answer from the panel; 0 before the first one. */
    @Volatile var lastOkAt: Long = 0L

    /** Adopts the admin password and PIN hashes of a login reset; false when neither is usable. */
    fun applyLoginReset(json: JSONObject): Boolean =
        AuthManager.applyRemoteLogin(json.optString("passwordHash"), json.optString("pinHash"))

    /** The changes waiting for this shop, oldest first. Throws when the panel refuses or cannot be reached. */
    suspend fun poll(serverUrl: String, apiKey: String, storeUid: String): List<Change> = withContext(Dispatchers.IO) {
        val body = JSONObject().put("store_uid", storeUid).put("app_version", "1.9.91").toString()
        val (ok, reply) = WebSyncManager.post(serverUrl, apiKey, "remote_changes", body)
        if (!ok) throw java.io.IOException(reply)
        lastOkAt = System.currentTimeMillis()
        val arr = JSONObject(reply).optJSONArray("changes") ?: JSONArray()
        (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map { o ->
            // The payload may come as an object or as text holding one.
            val p = o.opt("payload")
            Change(o.optLong("id"), o.optString("kind"), o.optString("ref"),
                if (p is JSONObject || p is JSONArray) p.toString() else o.optString("payload"))
        }.sortedBy { it.id }
    }

    /** Tells the panel these changes were handled. */
    suspend fun ack(serverUrl: String, apiKey: String, storeUid: String, ids: List<Long>): Boolean = withContext(Dispatchers.IO) {
        if (ids.isEmpty()) return@withContext true
        val body = JSONObject().put("store_uid", storeUid).put("app_version", "1.9.91").put("ids", JSONArray(ids)).toString()
        val ok = WebSyncManager.post(serverUrl, apiKey, "remote_changes_ack", body).first
        if (ok) lastOkAt = System.currentTimeMillis()
        ok
    }
}
