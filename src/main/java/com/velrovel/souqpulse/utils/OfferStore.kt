/*
 * Keeps offers as one JSON array in a file under dir and answers per-product offer price lookups.
 * save() loads every offer, replaces or appends one, and rewrites the whole file, while reads go
 * through load() under lock. priceFor() caches a product-to-price map that is rebuilt when the
 * file stamp or the day changes, and save() invalidates it.
 */
package com.velrovel.souqpulse.utils

import com.velrovel.souqpulse.domain.model.Offer
import com.velrovel.souqpulse.domain.model.OfferLine
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.LocalDate

/**
 * Offers kept in a flat JSON file (offers.json) inside [dir].
 */
object OfferStore {

    /**
     * Changing dir redirects all later reads and writes, since file is recomputed from it on each
     * access.
     */
    var dir: File = File(System.getProperty("user.home"), ".souqpulse")

    private val file: File get() = File(dir.also { it.mkdirs() }, "offers.json")
    internal val lock = Any()

    fun getAll(): List<Offer> = synchronized(lock) { load() }.sortedByDescending { it.id }

    /** Insert (id == 0) or update. Returns the saved Offer. */
    fun save(o: Offer): Offer = synchronized(lock) {
        val all = if (file.length() == 0L) emptyList() else JSONArray(file.readText())
            .let { arr -> (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(::fromJson) } }
        // An id of 0 marks a new offer: it takes an id from ShopIds.next over the stored ids, and
        // a timestamp if createdAt is blank.
        val row = if (o.id != 0L) o else o.copy(id = ShopIds.next(all.map { it.id }),
            createdAt = o.createdAt.ifBlank { CurrencyUtils.nowTimestamp() })
        val arr = JSONArray()
        // Dropping any row with the same id before appending turns this into an update or an
        // insert; file order does not matter because getAll sorts by id.
        all.filter { it.id != row.id }.plus(row).forEach { arr.put(toJson(it)) }
        // Write to a temp file first, then move it over the real one
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(arr.toString(2))
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
        cacheStamp = -1   // force the price index to rebuild on the next priceFor() call
        row
    }

    // -- Effective-price index: the cheapest live offer price per product --------------
    // The index is rebuilt only when the file stamp on disk or the day changes; every
    // other lookup is a map hit. save() resets the stamp so the next call rebuilds.
    @Volatile private var cacheStamp: Long = -1L
    @Volatile private var cacheDay: LocalDate? = null
    @Volatile private var cacheByProduct: Map<Long, Double> = emptyMap()

    /**
     * Best (lowest) offer price for [productId] across offers running on [today],
     * or null if the product isn't on offer. Overlapping offers resolve to the cheapest price.
     */
    fun priceFor(productId: Long, today: LocalDate = LocalDate.now()): Double? {
        val f = file
        // The stamp mixes modification time and size; a missing file gives 0, which still differs
        // from the initial -1, so the first call always builds the map.
        val stamp = if (f.exists()) f.lastModified() xor f.length() else 0L
        if (stamp != cacheStamp || today != cacheDay) synchronized(lock) {
            val fresh = if (f.exists()) f.lastModified() xor f.length() else 0L
            val running = load().filter { it.runsOn(today) }
            // Lines with no product id or a negative price are ignored; for example, product 7 at
            // 4.5 in one running offer and 3.9 in another maps to 3.9.
            cacheByProduct = running
                .flatMap { it.items }
                .filter { it.productId > 0L && it.offerPrice >= 0.0 }
                .groupBy { it.productId }
                .mapValues { (_, lines) -> lines.minOf { it.offerPrice } }
            cacheStamp = fresh
            cacheDay = today
        }
        return cacheByProduct[productId]
    }

    private fun load(): List<Offer> {
        val f = file
        // A missing or empty file, or any parse error (its stack trace printed), yields an empty
        // list.
        if (!f.exists() || f.length() == 0L) return emptyList()
        return try {
            val arr = JSONArray(f.readText())
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(::fromJson) }
        } catch (e: Exception) { e.printStackTrace(); emptyList() }
    }

    internal fun toJson(o: Offer): JSONObject = JSONObject()
        .put("id", o.id).put("title", o.title).put("titleAr", o.titleAr)
        .put("startDate", o.startDate).put("endDate", o.endDate)
        .put("template", o.template).put("size", o.size).put("active", o.active)
        .put("createdAt", o.createdAt).put("createdBy", o.createdBy)
        .put("items", JSONArray().also { a ->
            o.items.forEach { l -> a.put(JSONObject()
                .put("productId", l.productId).put("barcode", l.barcode)
                .put("name", l.name).put("nameAr", l.nameAr)
                .put("oldPrice", l.oldPrice).put("offerPrice", l.offerPrice)) }
        })

    internal fun fromJson(o: JSONObject): Offer {
        // Absent keys fall back as follows: ids to 0, strings to empty, prices to 0.0, template to
        // SALE, size to POST, and active to true.
        val items = o.optJSONArray("items") ?: JSONArray()
        val lines = (0 until items.length()).mapNotNull { items.optJSONObject(it) }.map { l ->
            OfferLine(l.optLong("productId"), l.optString("barcode"), l.optString("name"),
                l.optString("nameAr"), l.optDouble("oldPrice", 0.0), l.optDouble("offerPrice", 0.0)) }
        return Offer(o.optLong("id"), o.optString("title"), o.optString("titleAr"),
            o.optString("startDate"), o.optString("endDate"), lines,
            o.optString("template", "SALE"), o.optString("size", "POST"),
            o.optBoolean("active", true), o.optString("createdAt"), o.optString("createdBy"))
    }
}
