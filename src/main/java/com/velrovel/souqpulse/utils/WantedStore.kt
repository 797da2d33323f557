/*
 * Keeps the items-needed list and its supplier fields in one JSON file under the user's home
 * directory. load and save use the same keys: an items array of id, name, qty, note and barcode,
 * plus toName, toPhone and toSeller.
 */
package com.velrovel.souqpulse.utils

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** Reads/writes the items-needed list to a JSON file in ~/.souqpulse. */
object WantedStore {

    /**
     * The directory is created on first access to file, whether by load or by save.
     */
    private val file: File by lazy {
        val dir = File(System.getProperty("user.home"), ".souqpulse").apply { mkdirs() }
        File(dir, "wanted_items.json")
    }

    fun load(): WantedList {
        return try {
            // A missing file, and any read or parse error caught below, both give an empty
            // WantedList, so callers never see an exception.
            if (!file.isFile) WantedList()
            else {
                val o = JSONObject(file.readText(Charsets.UTF_8))
                val arr = o.optJSONArray("items") ?: JSONArray()
                // Array entries that are not objects are skipped. A missing or non-positive qty
                // becomes 1.
                val items = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map {
                    WantedItem(it.optLong("id"), it.optString("name"), it.optInt("qty", 1).coerceAtLeast(1), it.optString("note"), it.optString("barcode"))
                }
                WantedList(items, o.optString("toName"), o.optString("toPhone"), o.optString("toSeller"))
            }
        } catch (e: Exception) {
            // The unreadable file is moved aside so a later save cannot overwrite its contents.
            file.renameTo(File(file.parentFile, file.name + ".bad"))
            WantedList()
        }
    }

    fun save(list: WantedList) {
        try {
            val arr = JSONArray()
            list.items.forEach {
                arr.put(JSONObject().put("id", it.id).put("name", it.name).put("qty", it.qty).put("note", it.note).put("barcode", it.barcode))
            }
            val o = JSONObject()
                .put("toName", list.toName).put("toPhone", list.toPhone).put("toSeller", list.toSeller)
                .put("items", arr)
            // Write to a temp file and rename it over the target; fall back to a direct write if the rename fails.
            val tmp = File(file.parentFile, file.name + ".tmp")
            // The temp file is written first. If the rename succeeds, the target is never seen
            // half-written.
            tmp.writeText(o.toString(2), Charsets.UTF_8)
            // If the rename fails, the same JSON is written directly to the target and the temp
            // file is removed. Errors are only printed, so the caller gets no signal that the save
            // failed.
            if (!tmp.renameTo(file)) { file.writeText(o.toString(2), Charsets.UTF_8); tmp.delete() }
        } catch (e: Exception) { e.printStackTrace() }
    }
}
