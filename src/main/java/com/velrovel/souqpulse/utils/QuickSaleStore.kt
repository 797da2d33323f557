/*
 * Keeps, for each transaction id, a map of barcode to cost in a JSON file under the user's home
 * folder, and serves it through an in-memory cache. costs() compares the file's modification-time
 * and size signature with the last one seen, and it reparses only when they differ. put() merges
 * new lines into a freshly read copy, writes a temp file and swaps it in. Both methods run under
 * the same lock, and put resets the signature so that the next costs() reloads what it just wrote.
 */
package com.velrovel.souqpulse.utils

import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import org.json.JSONArray
import org.json.JSONObject

/**
 * Vendite rapide (file `quick_sales.json`): per ogni id transazione le
 * righe barcode → costo.
 *
 * Cache con invalidazione per firma mtime+size del file: si ricarica solo
 * quando la firma cambia.
 */
object QuickSaleStore {
    // Ogni `costs` rilegge il file se cambiano mtime/size. La scrittura
    // avviene con tmp + replace (ATOMIC_MOVE se supportato) DENTRO `lock`.
    private val file: File by lazy {
        val d = File(System.getProperty("user.home"), ".souqpulse")
        if (!d.exists()) d.mkdirs()
        File(d, "quick_sales.json")
    }
    /**
     * Internal so that other code in the module can synchronize on the same monitor as costs() and
     * put().
     */
    internal val lock = Any()
    private var cache: Map<Long, Map<String, Double>> = emptyMap()
    private var stamp: String = ""
    private fun statOf(): String = if (file.exists()) "${file.lastModified()}:${file.length()}" else ""

    fun costs(): Map<Long, Map<String, Double>> {
        synchronized(lock) {
            val now = statOf()
            if (now != stamp) { cache = load(); stamp = now }
            return cache
        }
    }

    private fun load(): Map<Long, Map<String, Double>> {
        if (!file.exists() || file.length() == 0L) return emptyMap()
        return try {
            val arr = JSONArray(file.readText())
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.associate { o ->
                val lines = o.optJSONArray("lines") ?: JSONArray()
                // Entries without an id read as 0. If an id or barcode repeats, associate keeps
                // the last occurrence.
                o.optLong("id") to (0 until lines.length()).mapNotNull { lines.optJSONObject(it) }
                    .associate { l -> l.optString("barcode") to l.optDouble("cost", 0.0) }
            }
        } catch (e: Exception) {
            // A malformed file is logged, copied aside (put rewrites the file from what this
            // returns) and treated as having no sales rather than throwing to callers.
            e.printStackTrace()
            keepCopy(file)
            emptyMap()
        }
    }

    /** Salva/aggiorna le righe (barcode→costo) della vendita rapida
     *  [txId]. */
    fun put(txId: Long, lines: Map<String, Double>) {
        synchronized(lock) {
            // A non-positive id or empty lines make this a no-op, and the file is left untouched.
            if (txId <= 0 || lines.isEmpty()) return
            // Reads the file directly instead of the cache. LinkedHashMap keeps file order, so a
            // new id is appended at the end.
            val all = LinkedHashMap(load())
            // Merges with any earlier lines for this id, and new costs replace old ones per
            // barcode: {A=2.0, B=3.0} + {B=4.5} gives {A=2.0, B=4.5}.
            all[txId] = (all[txId] ?: emptyMap()) + lines
            val arr = JSONArray()
            all.forEach { (id, ls) ->
                val larr = JSONArray()
                ls.forEach { (b, c) -> larr.put(JSONObject().put("barcode", b).put("cost", c)) }
                arr.put(JSONObject().put("id", id).put("lines", larr))
            }
            // The temp file sits in the same folder, so the move is a rename within one
            // filesystem.
            val tmp = File(file.parentFile, file.name + ".tmp")
            tmp.writeText(arr.toString(2))
            try {
                Files.move(tmp.toPath(), file.toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            } catch (_: AtomicMoveNotSupportedException) {
                // Fallback when the filesystem cannot move atomically, which still replaces the
                // target.
                Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
            stamp = "" // forza ricarica dal file al prossimo costs()
        }
    }
}
