/*
 * Keeps an editable list of quick items in a JSON file under the home directory, and falls back to
 * built-in starter names when the file is missing or can't be read. Every save and delete reads
 * the current list, changes it and writes the whole list back, all under one lock so those calls
 * can't interleave.
 */
package com.velrovel.souqpulse.utils

import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

object QuickItemsStore {
    private val file by lazy {
        val dir = File(System.getProperty("user.home"), ".souqpulse")
        if (!dir.exists()) dir.mkdirs()
        File(dir, "quick_items.json")
    }
    private val lock = Any()

    private val starters = listOf(
        "Cable", "Charger", "Accessory", "Installation",
        "Mobile Repair", "Screen Replacement", "Software"
    ).map { QuickItem(it) }

    fun list(): List<QuickItem> = synchronized(lock) {
        // A missing file means nothing has been saved yet, so the starters are returned; the first
        // save or delete then writes them out along with its change.
        if (!file.exists()) return starters
        try {
            val arr = JSONArray(file.readText(Charsets.UTF_8))
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map {
                QuickItem(it.optString("name"), it.optString("note"),
                    it.optDouble("cost", 0.0), it.optDouble("price", 0.0))
            }.filter { it.name.isNotBlank() }
        } catch (e: Exception) {
            e.printStackTrace()
            // Keep a copy of the unreadable file so the next save or delete doesn't lose its contents
            runCatching {
                Files.copy(file.toPath(), File(file.parentFile, file.name + ".bad").toPath(),
                    StandardCopyOption.REPLACE_EXISTING)
            }
            starters
        }
    }

    private fun write(items: List<QuickItem>) {
        val arr = JSONArray()
        items.forEach {
            arr.put(JSONObject().put("name", it.name).put("note", it.note)
                .put("cost", it.cost).put("price", it.price))
        }
        // Write to a temp file first, then move it over the real one
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(arr.toString(2), Charsets.UTF_8)
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }

    fun save(item: QuickItem, replacing: String? = null): List<QuickItem> = synchronized(lock) {
        val clean = item.copy(name = item.name.trim())
        // Passing the old name renames in place: replacing "Cable" with item " USB Cable " trims
        // the name to "USB Cable" and overwrites Cable's slot.
        val key = (replacing ?: clean.name).lowercase()
        val all = list().toMutableList()
        // Prefer the entry being replaced, otherwise one with the same name
        val i = all.indexOfFirst { it.name.lowercase() == key }
            .takeIf { it >= 0 } ?: all.indexOfFirst { it.name.equals(clean.name, true) }
        if (i >= 0) all[i] = clean else all.add(clean)
        write(all)
        return all
    }

    fun delete(name: String): List<QuickItem> = synchronized(lock) {
        // Removes every case-insensitive match, not just the first.
        val all = list().filterNot { it.name.equals(name, true) }
        write(all)
        return all
    }
}
