/*
 * Keeps a user-editable list of wallet names in a JSON file. save and delete each read the current
 * list through list, change it, then overwrite the whole file through write; list and write lock
 * on the object.
 */
package com.velrovel.souqpulse.utils

import java.io.File
import java.util.Locale
import org.json.JSONArray

/**
 * Editable list of wallet names, stored as a JSON array in ~/.souqpulse/wallet_names.json.
 * Until the file exists the built-in starters are returned; the first save or delete
 * writes them out together with the change.
 */
object WalletNamesStore {
    private val starters = listOf("Thawani", "Bank Muscat", "Sohar Intl", "Omantel Money", "Ooredoo Money")
    private val file: File by lazy {
        // The directory is created the first time file is accessed.
        File(System.getProperty("user.home"), ".souqpulse").apply { if (!exists()) mkdirs() }
            .resolve("wallet_names.json")
    }

    /** The current names — the starters while the file is absent or unreadable. */
    @Synchronized fun list(): List<String> {
        if (!file.exists()) return starters
        return try {
            // Entries are trimmed and blanks dropped, so ["  Thawani ", ""] reads back as
            // [Thawani].
            val a = JSONArray(file.readText(Charsets.UTF_8))
            (0 until a.length()).map { a.optString(it).trim() }.filter { it.isNotEmpty() }
        } catch (e: Exception) { starters }
    }

    @Synchronized private fun write(names: List<String>): List<String> {
        file.writeText(JSONArray(names).toString(), Charsets.UTF_8)
        return names
    }

    /** Add/rename. Replacing a name fixes casing in place; a new name appends. Blank = no-op. */
    fun save(name: String, replacing: String? = null): List<String> {
        // Names are capped at 40 characters after trimming.
        val clean = name.trim().take(40)
        if (clean.isEmpty()) return list()
        val cur = list().toMutableList()
        val at = if (replacing != null) cur.indexOfFirst { it.equals(replacing, true) } else -1
        // With Thawani stored, save("THAWANI", "thawani") rewrites it in place, while
        // save("thawani") adds nothing.
        if (at >= 0) cur[at] = clean else if (cur.none { it.equals(clean, true) }) cur.add(clean)
        // A rename that collides with another entry keeps only the earlier one.
        return write(cur.distinctBy { it.lowercase(Locale.ROOT) })
    }

    /**
     * Removes every case-insensitive match and always writes, even for an absent name, so the
     * starters become the saved file.
     */
    fun delete(name: String): List<String> = write(list().filter { !it.equals(name, true) })

}
