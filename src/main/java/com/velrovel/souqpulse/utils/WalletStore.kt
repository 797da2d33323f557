/*
 * Keeps a JSON-backed map from sale id to WalletInfo, shared by every caller in the process. Reads
 * go through all(), which rebuilds its cache only when the file's modification time and length
 * differ from the stored stamp. put reloads from disk under the same lock, merges one entry,
 * writes a temp file and renames it over the target, then clears the stamp so the next read
 * reloads.
 */
package com.velrovel.souqpulse.utils

import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import org.json.JSONArray
import org.json.JSONObject

const val METHOD_WALLET = "WALLET"

/**
 * Optional wallet payment trail. Maps sale id -> wallet + transaction code.
 * Stored in ~/.souqpulse/wallet_payments.json.
 */
object WalletStore {
    /**
     * Resolved once, on first use, creating the .souqpulse directory under the user's home if it
     * is absent.
     */
    private val file: File by lazy {
        val dir = File(System.getProperty("user.home"), ".souqpulse"); if (!dir.exists()) dir.mkdirs()
        File(dir, "wallet_payments.json")
    }

    internal val lock = Any()

    // Cached map + the file stamp it reflects. Any write in this process clears `stamp`; a write
    // from another process changes the file's mtime/length, which also invalidates the cache.
    private var cache: Map<Long, WalletInfo> = emptyMap()
    private var stamp = ""

    /**
     * Returns an empty string for a missing file, which equals the initial stamp, so all() returns
     * the empty cache without loading.
     */
    private fun statOf() = if (file.exists()) "${file.lastModified()}:${file.length()}" else ""

    fun all(): Map<Long, WalletInfo> = synchronized(lock) {
        val now = statOf()
        // Example: the stamp "1000:250" followed by a stat of "1200:310" triggers one load, and
        // later calls reuse the cache.
        if (now != stamp) { cache = load(); stamp = now }
        cache
    }

    fun of(invoiceId: Long): WalletInfo? = all()[invoiceId]

    private fun unreadable() = file.exists() && file.length() > 0L &&
        runCatching { JSONArray(file.readText(Charsets.UTF_8)) }.isFailure

    private fun load(): Map<Long, WalletInfo> {
        if (!file.exists() || file.length() == 0L) return emptyMap()
        return try {
            val arr = JSONArray(file.readText(Charsets.UTF_8))
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.associate {
                val id = it.optLong("id")
                id to WalletInfo(id, it.optString("wallet"), it.optString("txnId"), it.optString("payer"), it.optString("note"), it.optLong("atMs"))
            }
        } catch (e: Exception) { e.printStackTrace(); emptyMap() }
    }

    fun put(info: WalletInfo) {
        synchronized(lock) {
            // Ids of zero or below are ignored, since load maps a missing id to 0.
            if (info.id <= 0) return
            // A file that cannot be parsed is kept aside under a timestamped name before it is replaced.
            if (unreadable()) Files.copy(file.toPath(), File(file.parentFile, file.name + ".bad-" + System.currentTimeMillis()).toPath())
            // Load inside the lock so two concurrent puts can't read the same base map and drop an entry.
            val all = LinkedHashMap(load()); all[info.id] = info
            val arr = JSONArray()
            all.values.forEach { arr.put(JSONObject().put("id", it.id).put("wallet", it.wallet).put("txnId", it.txnId).put("payer", it.payer).put("note", it.note).put("atMs", it.atMs)) }
            val target = file.toPath()
            val tmp = File(file.parentFile, file.name + ".tmp")
            // The indented JSON goes to a sibling .tmp file first, so the target is only ever
            // replaced whole.
            tmp.writeText(arr.toString(2), Charsets.UTF_8)
            try {
                Files.move(tmp.toPath(), target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            } catch (_: AtomicMoveNotSupportedException) {
                // No atomic rename on this platform/filesystem — fall back to a plain replace.
                Files.move(tmp.toPath(), target, StandardCopyOption.REPLACE_EXISTING)
            }
            // Forces a reload even if the new mtime and length match the old stamp.
            stamp = ""
        }
    }
}
