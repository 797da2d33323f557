/*
 * Keeps a supplier list as a JSON array in a file under the user's home directory, matching
 * entries by trimmed lowercase company name. Each operation holds one lock and rewrites the whole
 * file from the result of all(). add puts the cleaned entry first after dropping any entry with
 * the same key, remove filters by key, and rename removes the old key and then calls add.
 */
package com.velrovel.souqpulse.utils

import com.velrovel.souqpulse.domain.model.Supplier
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

object SupplierDirectory {
    /**
     * Lazy, so the directory is created on first access rather than when the object loads.
     */
    private val file: File by lazy { File(File(System.getProperty("user.home"), ".souqpulse").apply { if (!exists()) mkdirs() }, "supplier_list.json") }
    private val lock = Any()
    // Suppliers are matched case-insensitively by trimmed company name
    private fun key(s: Supplier) = s.company.trim().lowercase()
    fun all(): List<Supplier> = synchronized(lock) {
        // A missing, empty or unparsable file reads as no suppliers; an unparsable one is first
        // copied aside, once per version, so the rewrite that follows cannot lose it.
        if (!file.exists() || file.length() == 0L) emptyList() else try {
            val arr = JSONArray(file.readText())
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map { Supplier(it.optString("company"), it.optString("seller"), it.optString("phone")) }.filter { it.company.isNotBlank() }
        } catch (e: Exception) {
            e.printStackTrace()
            keepCopy(file)
            emptyList()
        }
    }
    // New or updated entry goes first, replacing any entry with the same key
    fun add(s: Supplier) = synchronized(lock) { val clean = Supplier(s.company.trim(), s.sellerName.trim(), s.phone.trim()); if (clean.company.isNotBlank()) { val list = (listOf(clean) + all().filterNot { key(it) == key(clean) }); file.writeText(JSONArray().apply { list.forEach { put(JSONObject().put("company", it.company).put("seller", it.sellerName).put("phone", it.phone)) } }.toString()) } }
    fun remove(company: String) = synchronized(lock) { val k = company.trim().lowercase(); file.writeText(JSONArray().apply { all().filterNot { key(it) == k }.forEach { put(JSONObject().put("company", it.company).put("seller", it.sellerName).put("phone", it.phone)) } }.toString()) }
    /**
     * Calling add while holding the lock works because synchronized locks are reentrant.
     */
    fun rename(old: String, to: Supplier) = synchronized(lock) { val oldKey = old.trim().lowercase(); file.writeText(JSONArray().apply { all().filterNot { key(it) == oldKey }.forEach { put(JSONObject().put("company", it.company).put("seller", it.sellerName).put("phone", it.phone)) } }.toString()); add(to) }
}
