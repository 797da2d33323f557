/*
 * Sends a question and a contact through postFull on the IO dispatcher and reduces the JSON reply
 * to a success flag and a message. Error handling follows the support_ask request.
 */
package com.velrovel.souqpulse.utils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Sends a support question together with a contact to the `support_send` endpoint. Returns (success, message).
 */
internal suspend fun WebSyncManager.supportSend(storeUid: String, lang: String, question: String, contact: String, serverUrl: String, apiKey: String): Pair<Boolean, String> = withContext(Dispatchers.IO) {
    val payload = "{" +
        "\"store_uid\":${jsonString(storeUid)}," +
        "\"app_version\":${jsonString("1.9.91")}," +
        "\"lang\":${jsonString(lang)}," +
        "\"question\":${jsonString(question)}," +
        "\"contact\":${jsonString(contact)}" +
        "}"
    val (code, body) = postFull(serverUrl, apiKey, "support_send", payload, timeout = 20000)
    try {
        val o = JSONObject(body)
        // Success needs a 2xx code and status "success"; a missing `message` becomes an empty
        // string.
        Pair(code in 200..299 && o.optString("status") == "success", o.optString("message"))
    } catch (e: Exception) {
        // The fallback message is a body excerpt only when code is 0; otherwise it is the status,
        // such as "HTTP 404".
        Pair(false, if (code == 0) body.take(120) else "HTTP $code")
    }
}
