/*
 * Keeps exchange links as one JSON array in a file under `dir`. Each query reads the whole file,
 * and each add rewrites the whole file. Every read and write goes through one lock. `add` calls
 * `all()` while already holding that lock, which works because JVM monitors are reentrant. Lookups
 * by original or new bill filter the full list each time.
 */
package com.velrovel.souqpulse.utils

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Links an ORIGINAL bill to the RETURN (exchange-out) it created and the NEW
 * (exchange-in) bill that collected the products. Stored as a small flat
 * JSON file.
 */
object ExchangeStore {

    data class Link(
        val originalId: Long,   // the bill that was exchanged
        val returnTxId: Long,   // the exchange-out (return) bill
        val newTxId: Long,      // the bill that collected the products
        val atMs: Long,
        val by: String,
        val reason: String,
    )

    /**
     * Public and mutable; `file` is recomputed from it on every access, so a change applies to the
     * next read or add.
     */
    var dir: File = File(System.getProperty("user.home"), ".souqpulse")
    private val file get() = File(dir, "exchanges.json").also { it.parentFile?.mkdirs() }
    private val lock = Any()

    fun all(): List<Link> = synchronized(lock) {
        val f = file
        // A missing or empty file means no links yet, so nothing is parsed.
        if (!f.exists() || f.length() == 0L) return emptyList()
        try {
            // Any parse error prints the stack, copies the file aside and yields an empty list.
            // Array items that are not objects are skipped. Missing keys read as 0 or an empty
            // string through the opt accessors.
            val a = JSONArray(f.readText())
            (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map { o ->
                Link(o.optLong("originalId"), o.optLong("returnTxId"), o.optLong("newTxId"),
                    o.optLong("atMs"), o.optString("by"), o.optString("reason"))
            }
        } catch (e: Exception) { e.printStackTrace(); keepCopy(f); emptyList() }
    }

    fun add(link: Link) = synchronized(lock) {
        // The new link is appended to everything already stored; duplicates are not checked.
        val all = all() + link
        val a = JSONArray()
        for (l in all) a.put(
            JSONObject()
                .put("originalId", l.originalId).put("returnTxId", l.returnTxId)
                .put("newTxId", l.newTxId).put("atMs", l.atMs)
                .put("by", l.by).put("reason", l.reason)
        )
        // Write to a temp file first, then move it over the real one.
        val tmp = java.io.File(file.parentFile, file.name + ".tmp")
        // Written with two-space indentation.
        tmp.writeText(a.toString(2))
        java.nio.file.Files.move(tmp.toPath(), file.toPath(),
            java.nio.file.StandardCopyOption.REPLACE_EXISTING)
    }

    fun forOriginal(id: Long): List<Link> = all().filter { it.originalId == id }
    /**
     * Returns the first match in file order, or null when none matches.
     */
    fun forNew(id: Long): Link? = all().firstOrNull { it.newTxId == id }
}
