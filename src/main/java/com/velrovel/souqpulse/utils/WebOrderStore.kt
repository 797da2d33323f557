/*
 * Stores received web orders, newest first, as one JSON array file under dir. Each change reads
 * the whole file, edits the list and rewrites it through a temp file, all under one lock, so
 * concurrent add and setDone calls don't drop each other's edits. fromPayload builds the WebOrder
 * that add then dedupes by ref.
 */
package com.velrovel.souqpulse.utils

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import org.json.JSONArray
import org.json.JSONObject

/**
 * මාරු කළ web orders — JSON එකක් ({dir}/web_orders.json), atomic write.
 * ref ඒකාත්මක — එකම ref එක දෙවතාවක් ආපු බව ignore කරයි.
 */
object WebOrderStore {

    /**
     * It is read on every file access, so changing it redirects later calls, and orders already
     * saved in the old dir are not moved.
     */
    @Volatile var dir: File = File(System.getProperty("user.home"), ".souqpulse")
    private val file get() = File(dir, "web_orders.json")
    /**
     * Guards each read-modify-write. write takes no lock of its own, so it is only called while
     * this is held.
     */
    private val lock = Any()
    /** Set by read() when the file exists but could not be read; only touched while lock is held. */
    private var readFailed = false

    fun getAll(): List<WebOrder> = synchronized(lock) { read() }

    /** Queue එකට එකතු — ref දැනටමත් තියෙනවා නම් false (dedupe). */
    fun add(o: WebOrder): Boolean = synchronized(lock) {
        val list = read()
        check(!readFailed) { "web_orders.json could not be read" }
        // On a duplicate ref the file is left untouched.
        if (list.any { it.ref == o.ref }) return false
        // අලුත්ම උඩට; retention: අලුත්ම 500 orders තියාගන්නවා
        write((listOf(o) + list).take(500))
        true
    }

    fun setDone(ref: String, done: Boolean) = synchronized(lock) {
        // An unknown ref rewrites the file with nothing changed.
        val list = read()
        check(!readFailed) { "web_orders.json could not be read" }
        write(list.map { if (it.ref == ref) it.copy(done = done) else it })
    }

    /**
     * A missing qty defaults to 1, and a missing price or total defaults to 0.0; the order always
     * starts not done.
     */
    fun fromPayload(ref: String, p: JSONObject): WebOrder {
        val arr = p.optJSONArray("items") ?: JSONArray()
        // Entries in items that are not objects are skipped rather than failing the whole order.
        val items = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map {
            WebOrderLine(it.optString("barcode"), it.optString("name"),
                it.optInt("qty", 1), it.optDouble("price", 0.0))
        }
        return WebOrder(
            ref = ref, createdAt = p.optString("timestamp"),
            name = p.optString("name"), phone = p.optString("phone"),
            note = p.optString("note"), items = items,
            total = p.optDouble("total", 0.0), done = false,
        )
    }

    /**
     * Any parse or I/O error is printed and yields an empty list, so callers see no orders instead
     * of an exception.
     */
    private fun read(): List<WebOrder> = try {
        readFailed = false
        if (!file.isFile) emptyList()
        else {
            val arr = JSONArray(file.readText(Charsets.UTF_8))
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map { o ->
                val ia = o.optJSONArray("items") ?: JSONArray()
                WebOrder(
                    ref = o.optString("ref"), createdAt = o.optString("createdAt"),
                    name = o.optString("name"), phone = o.optString("phone"),
                    note = o.optString("note"),
                    items = (0 until ia.length()).mapNotNull { ia.optJSONObject(it) }.map {
                        WebOrderLine(it.optString("barcode"), it.optString("name"),
                            it.optInt("qty", 1), it.optDouble("price", 0.0))
                    },
                    total = o.optDouble("total", 0.0),
                    done = o.optBoolean("done"),
                )
            }
        }
    } catch (e: Exception) { e.printStackTrace(); readFailed = true; emptyList() }

    /**
     * These field names must match those read() looks up, or saved orders lose that field on
     * reload.
     */
    private fun write(list: List<WebOrder>) {
        val arr = JSONArray()
        list.forEach { o ->
            val jo = JSONObject()
                .put("ref", o.ref).put("createdAt", o.createdAt)
                .put("name", o.name).put("phone", o.phone).put("note", o.note)
                .put("total", o.total).put("done", o.done)
            val ia = JSONArray()
            o.items.forEach { l ->
                ia.put(JSONObject().put("barcode", l.barcode).put("name", l.name)
                    .put("qty", l.qty).put("price", l.price))
            }
            jo.put("items", ia)
            arr.put(jo)
        }
        dir.mkdirs()
        // Writing the full text to a separate file first means a failure before the move leaves
        // the previous web_orders.json intact.
        val tmp = File(dir, "web_orders.json.tmp")
        tmp.writeText(arr.toString(), Charsets.UTF_8)
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }
}
