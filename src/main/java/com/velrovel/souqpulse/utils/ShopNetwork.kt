/*
 * The panel's network of shops: finding an item at other shops, the shop's own listing settings,
 * messages between shops, the directory of workers, and the renewal payment calls. Every call is
 * one op of an action, posted through WebSyncManager; a refusal is thrown with the panel's message.
 */
package com.velrovel.souqpulse.utils

import java.io.IOException
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object ShopNetwork {

    /** Whether this shop is listed, its area and the phone shown to other shops. */
    data class Settings(val on: Boolean, val area: String, val phone: String)

    data class Shop(val uid: String, val name: String, val area: String, val phone: String, val items: List<String> = emptyList())

    data class WorkerCategory(val key: String, val name: String)

    data class Worker(val id: Long, val name: String, val phone: String, val wa: String, val category: String,
                      val area: String, val note: String, val hasPhoto: Boolean)

    data class Message(val id: Long, val fromUid: String, val toUid: String, val body: String, val item: String,
                       val sender: String, val at: String, val mine: Boolean)

    data class Chat(val shop: Shop, val messages: List<Message>, val unread: Int)

    data class Unread(val messages: Int, val chats: Int)

    private const val ACTION = "shop_network"

    /** Posts [op] of [action] for the shop [uid]; returns the reply or throws with the panel's message. */
    suspend fun call(url: String, key: String, uid: String, op: String, action: String,
                     build: JSONObject.() -> Unit = {}): JSONObject = withContext(Dispatchers.IO) {
        val body = JSONObject().put("store_uid", uid).put("app_version", "1.9.91").put("op", op).apply(build)
        val (ok, reply) = WebSyncManager.post(url, key, action, body.toString())
        if (!ok) throw IOException(reply)
        RemoteChanges.lastOkAt = System.currentTimeMillis()
        JSONObject(reply)
    }

    private fun objects(a: JSONArray?): List<JSONObject> =
        if (a == null) emptyList() else (0 until a.length()).mapNotNull { a.optJSONObject(it) }

    private fun shop(o: JSONObject) = Shop(o.optString("uid"), o.optString("name"), o.optString("area"), o.optString("phone"),
        o.optJSONArray("items")?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: emptyList())

    private fun message(o: JSONObject, uid: String) = Message(o.optLong("id"), o.optString("from"), o.optString("to"),
        o.optString("body"), o.optString("item"), o.optString("sender"), o.optString("at"), o.optString("from") == uid)

    private fun settings(o: JSONObject) = Settings(o.optBoolean("on"), o.optString("area"), o.optString("phone"))

    suspend fun unread(url: String, key: String, uid: String): Unread =
        call(url, key, uid, "unread", ACTION).let { Unread(it.optInt("messages"), it.optInt("chats")) }

    /** Shops that have [q] in stock. */
    suspend fun search(url: String, key: String, uid: String, q: String): List<Shop> =
        objects(call(url, key, uid, "search", ACTION) { put("q", q) }.optJSONArray("shops")).map { shop(it) }

    /** Shops whose name or area matches [q], to write to. */
    suspend fun shops(url: String, key: String, uid: String, q: String): List<Shop> =
        objects(call(url, key, uid, "shops", ACTION) { put("q", q) }.optJSONArray("shops")).map { shop(it) }

    suspend fun settings(url: String, key: String, uid: String): Settings =
        settings(call(url, key, uid, "settings", ACTION))

    /** Saves the listing settings; returns what the panel stored and its message. */
    suspend fun save(url: String, key: String, uid: String, s: Settings): Pair<Settings, String> =
        call(url, key, uid, "save", ACTION) { put("on", s.on).put("area", s.area).put("phone", s.phone) }
            .let { settings(it) to it.optString("message") }

    suspend fun workers(url: String, key: String, uid: String): Pair<List<WorkerCategory>, List<Worker>> {
        val o = call(url, key, uid, "workers", ACTION)
        return objects(o.optJSONArray("categories")).map { WorkerCategory(it.optString("key"), it.optString("name")) } to
            objects(o.optJSONArray("workers")).map {
                Worker(it.optLong("id"), it.optString("name"), it.optString("phone"), it.optString("wa"),
                    it.optString("category"), it.optString("area"), it.optString("note"), it.optBoolean("photo"))
            }
    }

    /** The worker's picture, or null when there is none. */
    suspend fun workerPhoto(url: String, key: String, uid: String, w: Worker): ByteArray? {
        if (!w.hasPhoto) return null
        val b64 = call(url, key, uid, "worker_photo", ACTION) { put("id", w.id) }.optString("image")
        return if (b64.isBlank()) null else runCatching { Base64.getDecoder().decode(b64) }.getOrNull()
    }

    suspend fun chats(url: String, key: String, uid: String): List<Chat> =
        objects(call(url, key, uid, "chats", ACTION).optJSONArray("chats")).map { c ->
            Chat(shop(c.optJSONObject("shop") ?: JSONObject()),
                objects(c.optJSONArray("messages")).map { message(it, uid) }, c.optInt("unread"))
        }

    suspend fun send(url: String, key: String, uid: String, toShopUid: String, body: String,
                     draftItem: String, senderName: String): Message =
        message(call(url, key, uid, "send", ACTION) {
            put("to", toShopUid).put("body", body).put("item", draftItem).put("sender", senderName)
        }.optJSONObject("message") ?: JSONObject(), uid)

    /** The WhatsApp text asking another shop for [item]. */
    fun askText(item: String, shopName: String): String {
        val what = item.trim()
        return "Salam, this is $shopName (found you in GPOS)." +
            (if (what.isNotBlank()) " Do you have $what?" else "") +
            " / السلام عليكم، معك $shopName." +
            (if (what.isNotBlank()) " هل يتوفر لديكم $what؟" else "")
    }
}
