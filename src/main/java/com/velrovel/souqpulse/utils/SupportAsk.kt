/*
 * Builds the JSON request by hand on the IO dispatcher and sends it with postFull, which returns
 * an HTTP code and a body. It then maps the reply into a SupportReply, with a fallback when the
 * body cannot be parsed.
 */
package com.velrovel.souqpulse.utils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Sends a support question to the `support_ask` endpoint. The reply carries the answer, whether
 * the server is sure of it, a message and the `telegram` flag.
 */
internal suspend fun WebSyncManager.supportAsk(storeUid: String, lang: String, question: String, serverUrl: String, apiKey: String): WebSyncManager.SupportReply = withContext(Dispatchers.IO) {
    val payload = "{" +
        "\"store_uid\":${jsonString(storeUid)}," +
        "\"app_version\":${jsonString("1.9.91")}," +
        "\"lang\":${jsonString(lang)}," +
        "\"question\":${jsonString(question)}" +
        "}"
    val (code, body) = postFull(serverUrl, apiKey, "support_ask", payload)
    try {
        val o = JSONObject(body)
        WebSyncManager.SupportReply(
            success = code in 200..299 && o.optString("status") == "success",
            answer = o.optString("answer"),
            sure = o.optBoolean("sure", false),
            message = o.optString("message"),
            telegram = o.optBoolean("telegram", false)
        )
    } catch (e: Exception) {
        // When code is 0, the first 120 characters of body become the message; otherwise the
        // message reads like "HTTP 502".
        WebSyncManager.SupportReply(false, "", false, if (code == 0) body.take(120) else "HTTP $code", false)
    }
}
