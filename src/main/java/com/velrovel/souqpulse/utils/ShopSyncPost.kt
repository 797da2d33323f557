/*
 * Sends one shop-sync operation to the configured server. It stamps the body with store,
 * operation, version and device fields, then POSTs it as UTF-8 JSON to the URL with
 * action=shop_sync appended. The HTTP status and the parsed reply come back wrapped in an Answer.
 * The caller's body object is changed in place, so the caller sees the added fields afterwards.
 */
package com.velrovel.souqpulse.utils

import java.net.HttpURLConnection
import java.net.URI
import org.json.JSONObject
import kotlin.text.Charsets

/** الغلاف المشترك: يلصق store_uid/op/device ويُرسل POST مع X-Api-Key ورمز الجهاز. */
internal suspend fun ShopSync.post(body: JSONObject, cfg: ShopSync.Config, op: String): ShopSync.Answer {
    body.put("store_uid", cfg.storeUid).put("op", op).put("app_version", "1.9.91")
    val dev = System.getenv("COMPUTERNAME") ?: "PC"
    body.put("device", "GPOS Desktop · $dev")
    // Choosing & or ? keeps any query string already in the URL intact.
    val sep = if (cfg.url.contains("?")) "&" else "?"
    val conn = (URI(cfg.url + sep + "action=shop_sync").toURL().openConnection() as HttpURLConnection).apply {
        requestMethod = "POST"
        connectTimeout = 10000
        readTimeout = 60000
        doOutput = true
        setRequestProperty("Content-Type", "application/json; charset=utf-8")
        // شبكة محلية: المفتاح كما هو. سحابة: مفتاح افتراضي إن كان المفتاح فارغاً.
        setRequestProperty("X-Api-Key", if (cfg.lan) cfg.apiKey.trim()
        else cfg.apiKey.trim().ifBlank { "YOUR_API_KEY" })
        (if (cfg.lan) LanDevice.id(dir) else deviceToken())?.let { setRequestProperty("X-Device-Token", it) }
    }
    conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
    val code = conn.responseCode
    // Non-2xx replies are read from errorStream so that the server's message is kept, and a null
    // stream yields an empty string.
    val text = (if (code in 200..299) conn.inputStream else conn.errorStream)
        ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
    // A reply that is not JSON becomes an object whose message holds its first 200 characters.
    val json = try { JSONObject(text) } catch (e: Exception) { JSONObject().put("message", text.take(200)) }
    return ShopSync.Answer(code, json)
}
