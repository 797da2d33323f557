/*
 * Keeps branch transfers as a JSON array in a file under the user's home directory, reading the
 * whole file and rewriting it on every change. All public operations hold `lock`, so a load and
 * the write that follows it happen as one step. `toJson` and `fromJson` map each transfer and its
 * item lines to and from that array.
 */
package com.velrovel.souqpulse.utils

import com.velrovel.souqpulse.domain.model.BranchTransfer
import com.velrovel.souqpulse.domain.model.TransferLine
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

object BranchTransferStore {
    /**
     * Recomputed on every access, creating the directory each time if it is missing.
     */
    private val file: File get() = File(File(System.getProperty("user.home"), ".souqpulse").apply { mkdirs() }, "branch_transfers.json")
    internal val lock = Any()

    /**
     * A backup copy is attempted first, and a copy failure is ignored, so the store is always
     * reset to an empty array.
     */
    fun clearAll(backupDir: File) = synchronized(lock) { val f = file; if (f.exists()) runCatching { f.copyTo(File(backupDir, f.name), true) }; f.writeText("[]") }
    /**
     * Sorting happens after the lock is released, so the newest ids come first.
     */
    fun getAll(): List<BranchTransfer> = synchronized(lock) { load() }.sortedByDescending { it.id }
    /**
     * Assigns an id from the existing ids, fills a blank timestamp, and returns the saved copy. If
     * the rename fails, the old file is deleted and the rename is retried.
     */
    fun add(transfer: BranchTransfer): BranchTransfer = synchronized(lock) {
        val list = load(); val saved = transfer.copy(id = ShopIds.next(list.map { it.id }), timestamp = transfer.timestamp.ifBlank { CurrencyUtils.nowTimestamp() })
        // Write to a temp file first, then swap it in place of the store file
        val arr = JSONArray(); (list + saved).forEach { arr.put(toJson(it)) }; val tmp = File(file.parentFile, file.name + ".tmp"); tmp.writeText(arr.toString()); if (!tmp.renameTo(file)) { file.delete(); tmp.renameTo(file) }; saved
    }

    private fun load(): List<BranchTransfer> {
        if (!file.exists() || file.length() == 0L) return emptyList()
        // Any parse error is printed, the unreadable file is copied aside, and it is treated as an
        // empty store; non-object entries are skipped.
        return try { val arr = JSONArray(file.readText()); (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map { fromJson(it) } } catch (e: Exception) { e.printStackTrace(); keepCopy(file); emptyList() }
    }

    private fun toJson(t: BranchTransfer) = JSONObject().put("id", t.id).put("timestamp", t.timestamp).put("fromBranch", t.fromBranch).put("toBranch", t.toBranch).put("by", t.by).put("note", t.note)
        .put("items", JSONArray().also { arr -> t.items.forEach { arr.put(JSONObject().put("productId", it.productId).put("barcode", it.barcode).put("name", it.name).put("quantity", it.quantity).put("unitCost", it.unitCost)) } })

    private fun fromJson(o: JSONObject): BranchTransfer {
        val arr = o.optJSONArray("items") ?: JSONArray()
        val items = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map {
            TransferLine(
                it.optLong("productId"),
                it.optString("barcode"),
                it.optString("name"),
                it.optInt("quantity"),
                it.optDouble("unitCost", 0.0)
            )
        }

        // Missing keys fall back to 0 or an empty string.
        return BranchTransfer(
            id = o.optLong("id"),
            timestamp = o.optString("timestamp"),
            fromBranch = o.optLong("fromBranch"),
            toBranch = o.optLong("toBranch"),
            items = items,
            by = o.optString("by"),
            note = o.optString("note")
        )
    }
}
