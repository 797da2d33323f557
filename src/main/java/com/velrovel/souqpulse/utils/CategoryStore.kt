/*
 * Keeps the category list in a JSON array file under a settings directory, read and rewritten
 * whole under one lock. Loading accepts objects and bare strings, normalizes names through
 * CategoryPath and drops case-insensitive duplicates. Owners live in an optional positive `branch`
 * field plus a `branches` array; loadOwnerSets merges both, while loadOwners and save narrow that
 * to one branch per category. Saving sorts names as a tree and writes the name, the Arabic label
 * and the owner fields for each.
 */
package com.velrovel.souqpulse.utils

import com.velrovel.souqpulse.domain.model.CategoryPath
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persists the category list to `categories.json`.
 *
 * Each entry stores the English name, the optional Arabic name and the
 * optional owning branches (0 / absent = global to every branch).
 * Entries stored as plain strings still load (no Arabic, global).
 */
object CategoryStore {

    var dir: java.io.File =
        java.io.File(System.getProperty("user.home"), ".souqpulse")
    /**
     * Recomputed on every access, so reassigning dir redirects later reads and writes; it also
     * creates the directory.
     */
    private val file get() = java.io.File(dir, "categories.json").also { dir.mkdirs() }
    /**
     * Serializes loads and saves within this process, so a read never sees a half-written file.
     */
    private val lock = Any()

    fun loadAll(): List<Pair<String, String>> = synchronized(lock) {
        if (!file.exists() || file.length() == 0L) return emptyList()
        return try {
            val arr = JSONArray(file.readText(Charsets.UTF_8))
            (0 until arr.length()).mapNotNull { i ->
                when (val v = arr.opt(i)) {
                    is JSONObject -> v.optString("name").trim()
                        .takeIf { it.isNotEmpty() }
                        ?.let { CategoryPath.normalize(it) to v.optString("ar").trim() }
                    is String -> v.trim().takeIf { it.isNotEmpty() }
                        ?.let { CategoryPath.normalize(it) to "" }
                    else -> null
                }
            }.distinctBy { it.first.lowercase() }
        } catch (e: Exception) {
            // Any parse failure yields an empty list, as a missing file does, once the unreadable
            // file is copied aside so that a later save cannot lose it.
            e.printStackTrace()
            keepCopy(file)
            emptyList()
        }
    }

    fun load(): List<String> = loadAll().map { it.first }

    /**
     * Category (lowercase) -> set of owning branch ids (0 = global). Reads
     * the multi-branch `branches` array as well as the single `branch` field.
     */
    fun loadOwnerSets(): Map<String, Set<Long>> = synchronized(lock) {
        if (!file.exists() || file.length() == 0L) return emptyMap()
        return try {
            val arr = JSONArray(file.readText(Charsets.UTF_8))
            (0 until arr.length()).mapNotNull { i ->
                val obj = arr.opt(i) as? JSONObject ?: return@mapNotNull null
                val ids = mutableSetOf<Long>()
                obj.optJSONArray("branches")?.let { ba ->
                    for (j in 0 until ba.length()) {
                        // Missing or non-numeric entries default to -1 and are skipped; 0 is kept
                        // as the global marker.
                        val b = ba.optLong(j, -1); if (b >= 0) ids.add(b)
                    }
                }
                val single = obj.optLong("branch", 0)
                if (single > 0) ids.add(single)
                // Categories without any owner are left out, so absence from the map means no
                // owner data.
                if (ids.isEmpty()) null
                else CategoryPath.normalize(obj.optString("name").trim()).lowercase() to ids.toSet()
            }.toMap()
        } catch (_: Exception) { emptyMap() }
    }

    /** Single-owner view: the first positive owning branch per category. */
    fun loadOwners(): Map<String, Long> = loadOwnerSets()
        .mapNotNull { (k, v) -> v.firstOrNull { it > 0 }?.let { k to it } }.toMap()

    /** owners: category (lowercase) -> owning branch id; non-positive ids are dropped. */
    fun save(
        list: List<String>,
        arabic: Map<String, String> = emptyMap(),
        owners: Map<String, Long> = emptyMap(),
    ) = saveWithOwners(list, arabic, owners.filterValues { it > 0 }.mapValues { setOf(it.value) })

    /** ownerSets: category (lowercase) -> set of branch ids ( {0} = visible everywhere). */
    fun saveWithOwners(
        list: List<String>,
        arabic: Map<String, String> = emptyMap(),
        ownerSets: Map<String, Set<Long>> = emptyMap(),
    ) = synchronized(lock) {
        // Duplicates compare case-insensitively; the first spelling wins.
        val path = list.map { CategoryPath.normalize(it) }
            .distinctBy { it.lowercase() }
        val clean = CategoryPath.sortTree(path)
        val arr = JSONArray()
        clean.forEach {
            val key = it.lowercase()
            val o = JSONObject()
                .put("name", it)
                .put("ar", arabic[key] ?: "")
            val set = ownerSets[key] ?: emptySet()
            val first = set.firstOrNull { b -> b > 0 }
            if (first != null) o.put("branch", first)
            // A single positive owner is stored only in `branch`: {5} writes branch 5, {0} writes
            // branches [0] and no branch, and {3,7} writes branch 3 plus branches [3,7].
            if (set.size > 1 || (set.isNotEmpty() && set.contains(0L))) {
                o.put("branches", JSONArray(set.toList()))
            }
            arr.put(o)
        }
        // Replaces the whole file, pretty-printed with a two-space indent.
        file.writeText(arr.toString(2), Charsets.UTF_8)
    }
}
