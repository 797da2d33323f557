/*
 * Persists stock-change records as a JSON array in one home-directory file. all and add both
 * synchronize on lock; add rewrites the whole array through a temporary file, then clears stamp so
 * the next all rereads and re-sorts instead of serving the stale cache.
 */
package com.velrovel.souqpulse.utils

import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import org.json.JSONArray
import org.json.JSONObject

// Stock-update history kept in one local JSON file under ~/.souqpulse.
// Reads are cached, keyed on the file's modification time and size.
object StockUpdateStore {
    /**
     * Created lazily; makes the directory if absent but never the file, which the first add
     * writes.
     */
    private val file: File by lazy {
        val dir = File(System.getProperty("user.home"), ".souqpulse")
        if (!dir.exists()) dir.mkdirs()
        File(dir, "stock_updates.json")
    }

    /**
     * A missing file gives an empty stamp equal to the initial one, so all returns the empty cache
     * without loading.
     */
    private fun statOf(): String = if (file.exists()) "${file.lastModified()}:${file.length()}" else ""

    private var cache: List<StockUpdate> = emptyList()
    private var stamp: String = ""
    private var loadFailed = false
    internal val lock = Any()

    // Newest first; the cache is reloaded whenever the file's mtime/size changes.
    fun all(): List<StockUpdate> = synchronized(lock) {
        val now = statOf()
        if (now != stamp) {
            cache = load().sortedByDescending { it.atMs }
            stamp = now
        }
        cache
    }

    private fun load(): List<StockUpdate> {
        // Missing, empty or unparsable files yield an empty list; absent fields default to zero or
        // empty strings.
        loadFailed = false
        if (!file.exists() || file.length() == 0L) return emptyList()
        return try {
            val a = JSONArray(file.readText(Charsets.UTF_8))
            (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map { o ->
                StockUpdate(
                    id = o.optLong("id"), atMs = o.optLong("atMs"),
                    productId = o.optLong("productId"),
                    barcode = o.optString("barcode"), name = o.optString("name"),
                    delta = o.optInt("delta"), before = o.optInt("before"),
                    after = o.optInt("after"), source = o.optString("source"),
                    by = o.optString("by")
                )
            }
        } catch (e: Exception) { e.printStackTrace(); loadFailed = true; emptyList() }
    }

    // Unique id = max(last+1, now*1000), so two updates in the same ms never share an id.
    private var lastId = 0L
    fun add(productId: Long, barcode: String, name: String, before: Int, after: Int, source: String, by: String = "") = synchronized(lock) {
        val delta = after - before
        // Unchanged counts are dropped, so every stored record has a nonzero delta.
        if (delta == 0) return@synchronized
        val now = System.currentTimeMillis()
        // E.g. now=1700000000000 gives id 1700000000000000; a second add in the same millisecond
        // gets 1700000000000001.
        lastId = maxOf(lastId + 1, now * 1000)
        // Reads the file, not the cache, so records written since the last all call are kept.
        val all = ArrayList(load())
        // An unreadable file is left untouched rather than replaced.
        if (loadFailed) return@synchronized
        all.add(StockUpdate(lastId, now, productId, barcode, name, delta, before, after, source, by))
        val arr = JSONArray()
        all.forEach { u -> arr.put(JSONObject().put("id", u.id).put("atMs", u.atMs).put("productId", u.productId).put("barcode", u.barcode).put("name", u.name).put("delta", u.delta).put("before", u.before).put("after", u.after).put("source", u.source).put("by", u.by)) }
        // Atomic replace so an interrupted write can never empty the file.
        val tmp = File(file.parentFile, "${file.name}.tmp")
        tmp.writeText(arr.toString(2), Charsets.UTF_8)
        try {
            Files.move(tmp.toPath(), file.toPath(),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } catch (e: AtomicMoveNotSupportedException) {
            // Plain replacing move where the file system cannot move atomically.
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
        stamp = ""   // next all() reloads
    }
}
