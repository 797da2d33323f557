/*
 * Stores quotations as a JSON array in quotations.json under a settable folder. getAll() and add()
 * reread the whole file under lock each time, with no cache. add() assigns a fresh id from the
 * stored ids, fills a blank timestamp, appends the quotation and rewrites the file through a temp
 * file moved over the original. toJson and fromJson define the field mapping in both directions,
 * with defaults for absent fields.
 */
package com.velrovel.souqpulse.utils

import com.velrovel.souqpulse.domain.model.Quotation
import com.velrovel.souqpulse.domain.model.QuotationLine
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import org.json.JSONArray
import org.json.JSONObject

/**
 * Preventivi salvati in `quotations.json`.
 *
 * Scrittura tramite file tmp + replace sotto lock.
 */
object QuotationStore {
    /**
     * Mutable, so changing it sends every later read and write to another folder.
     */
    var dir: File = File(System.getProperty("user.home"), ".souqpulse")
    /**
     * Recomputed on each access, creating the folder every time, so it always follows the current
     * dir.
     */
    private val file: File get() { dir.mkdirs(); return File(dir, "quotations.json") }
    internal val lock = Any()

    /** Tutti i preventivi, dal piu' recente. */
    fun getAll(): List<Quotation> = synchronized(lock) { load() }
        .sortedByDescending { it.id }

    /** Aggiunge un preventivo (id assegnato da [ShopIds.next]) e ne
     *  ritorna la versione salvata (timestamp impostato all'ora corrente se vuoto). */
    fun add(q: Quotation): Quotation = synchronized(lock) {
        val all = load()
        val id = ShopIds.next(all.map { it.id })
        // Any id already set on q is ignored, and the stored copy always gets the newly assigned
        // one.
        val stored = q.copy(
            id = id,
            timestamp = q.timestamp.ifBlank { CurrencyUtils.nowTimestamp() },
        )
        val arr = JSONArray()
        (all + stored).forEach { arr.put(toJson(it)) }
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(arr.toString(2))
        // Moves with REPLACE_EXISTING only, without the atomic option used for quick sales.
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
        // Callers should use this returned copy, because its id and possibly its timestamp differ
        // from q.
        stored
    }

    private fun load(): List<Quotation> {
        if (!file.exists() || file.length() == 0L) return emptyList()
        return try {
            // Non-object entries are skipped. A parse failure is logged, copied aside and yields an
            // empty list.
            val arr = JSONArray(file.readText())
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map { fromJson(it) }
        } catch (e: Exception) { e.printStackTrace(); keepCopy(file); emptyList() }
    }

    internal fun toJson(q: Quotation): JSONObject = JSONObject()
        .put("id", q.id)
        .put("timestamp", q.timestamp)
        .put("customerName", q.customerName)
        .put("customerPhone", q.customerPhone)
        .put("note", q.note)
        .put("validDays", q.validDays)
        .put("vatPercent", q.vatPercent)
        .put("createdBy", q.createdBy)
        .put("items", JSONArray().apply {
            // The keys written here must match those read in fromJson, or renamed fields are lost
            // on reload.
            q.items.forEach { l ->
                put(JSONObject()
                    .put("productId", l.productId)
                    .put("barcode", l.barcode)
                    .put("name", l.name)
                    .put("quantity", l.quantity)
                    .put("unitPrice", l.unitPrice))
            }
        })

    internal fun fromJson(o: JSONObject): Quotation {
        // A quotation without an items array loads with no lines. Missing ids, product ids and
        // quantities read as 0, and unitPrice reads as 0.0.
        val lines = o.optJSONArray("items") ?: JSONArray()
        return Quotation(
            id = o.optLong("id"),
            timestamp = o.optString("timestamp"),
            customerName = o.optString("customerName"),
            customerPhone = o.optString("customerPhone"),
            note = o.optString("note"),
            // default 7 per i preventivi senza il campo
            validDays = o.optInt("validDays", 7),
            // default 0 per i preventivi senza il campo
            vatPercent = o.optDouble("vatPercent", 0.0),
            createdBy = o.optString("createdBy"),
            items = (0 until lines.length()).mapNotNull { lines.optJSONObject(it) }.map { l ->
                QuotationLine(
                    productId = l.optLong("productId"),
                    barcode = l.optString("barcode"),
                    name = l.optString("name"),
                    quantity = l.optInt("quantity"),
                    unitPrice = l.optDouble("unitPrice", 0.0),
                )
            },
        )
    }
}
