/*
 * The panel's shop accounts: signing in to an account made on another computer, and Quick Join,
 * which pairs this computer to the account and returns its device token and the shop's details.
 */
package com.velrovel.souqpulse.utils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object AccountApi {

    /** [ok] for a 2xx reply with status "success"; [data] is the reply (empty when there was none). */
    data class Result(val ok: Boolean, val code: Int, val message: String, val data: JSONObject)

    private suspend fun call(serverUrl: String, apiKey: String, action: String, body: JSONObject): Result = withContext(Dispatchers.IO) {
        // The account's store id is made from its e-mail the same way AuthManager.storeUid does.
        body.put("store_uid", body.optString("email").replace(".", "_").replace("@", "_")).put("app_version", "1.9.91")
        val (code, text) = WebSyncManager.postFull(serverUrl, apiKey, action, body.toString())
        val o = runCatching { JSONObject(text) }.getOrNull()
        if (o == null) return@withContext Result(false, code, if (code == 0) text.take(120) else "HTTP $code", JSONObject())
        Result(code in 200..299 && o.optString("status") == "success", code, o.optString("message"), o)
    }

    /** Checks an owner's or staff member's e-mail and password; data holds id, name and role. */
    suspend fun signIn(serverUrl: String, apiKey: String, email: String, password: String): Result =
        call(serverUrl, apiKey, "account_login", JSONObject().put("email", email.trim().lowercase()).put("password", password))

    /** Pairs this computer to the account; data holds device_token and the shop (phone, address, cr_number). */
    suspend fun quickJoin(serverUrl: String, apiKey: String, email: String, password: String, device: String): Result =
        call(serverUrl, apiKey, "account_quick_join", JSONObject().put("email", email.trim().lowercase())
            .put("password", password).put("device", device))
}
