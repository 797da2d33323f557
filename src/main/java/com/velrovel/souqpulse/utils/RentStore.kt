/*
 * Persists rent items, customers, rentals, costs and direct sales as pretty-printed JSON arrays,
 * one file per kind, under a settable directory. Each public reader loads its whole file and turns
 * the objects into model types through the private to/from mappers. Each mutator reads the full
 * list, changes it in memory and rewrites the whole file. All of this runs under one shared
 * monitor, and the monitor is reentrant, so a mutator can call readers and other mutators while it
 * holds it. Every write then calls the optional onChange hook.
 */
package com.velrovel.souqpulse.utils

import com.velrovel.souqpulse.domain.model.RentCost
import com.velrovel.souqpulse.domain.model.RentCustomer
import com.velrovel.souqpulse.domain.model.RentItem
import com.velrovel.souqpulse.domain.model.RentSale
import com.velrovel.souqpulse.domain.model.Rental
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * File-backed JSON store for rent data (dates stored as epoch millis).
 * Supports external change notification.
 */
object RentStore {

    /**
     * Base directory for every rent file. Because file() resolves against it on each call,
     * reassigning it moves all later reads and writes to the new location.
     */
    var dir: File = File(System.getProperty("user.home"), ".souqpulse")

    /**
     * Single monitor shared by every read, write and read-modify-write sequence, so two saves
     * cannot interleave between reading a list and rewriting it.
     */
    private val lock = Any()
    /**
     * Calls mkdirs on every lookup, so the directory exists before any write even if it was
     * removed after start-up.
     */
    private fun file(name: String) = File(dir.also { it.mkdirs() }, name)

    /** Optional hook fired after every rent-file write. */
    @Volatile var onChange: (() -> Unit)? = null

    /**
     * A missing or zero-length file reads as an empty list. JSON that fails to parse is printed,
     * copied to a ".bad" sibling, and also becomes an empty list. Array entries that are not
     * objects are dropped by optJSONObject.
     */
    private fun readArray(name: String): List<JSONObject> = synchronized(lock) {
        val f = file(name)
        if (!f.exists() || f.length() == 0L) return@synchronized emptyList()
        try {
            val arr = JSONArray(f.readText(Charsets.UTF_8))
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
        } catch (e: Exception) {
            e.printStackTrace()
            // Keep the unreadable text beside the file before a later write replaces it.
            runCatching {
                Files.copy(f.toPath(), File(f.parentFile, f.name + ".bad").toPath(),
                    StandardCopyOption.REPLACE_EXISTING)
            }
            emptyList()
        }
    }

    /**
     * Replaces the whole file with rows in the given order. Callers are responsible for ordering
     * and deduplicating the rows.
     */
    private fun writeArray(name: String, rows: List<JSONObject>) = synchronized(lock) {
        val arr = JSONArray(); rows.forEach { arr.put(it) }
        // The text goes to a ".tmp" sibling first and is then moved over the target. The target is
        // replaced only after the full text has been written.
        val target = file(name); val tmp = File(target.parentFile, target.name + ".tmp")
        tmp.writeText(arr.toString(2), Charsets.UTF_8)
        Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
        // The hook runs while the lock is still held, and any exception it throws is swallowed so
        // the write still counts as done. addSale can fire it twice, once for sales and once for
        // items.
        onChange?.let { f -> try { f() } catch (_: Exception) {} }
    }

    /**
     * New id is the current maximum plus one, so an empty list gives 1 and ids [1, 4] give 5. If
     * the highest record is deleted, its id is handed out again.
     */
    private fun nextId(ids: List<Long>): Long = (ids.maxOrNull() ?: 0L) + 1

    /**
     * Build a JSON snapshot of all rent data. Item photo paths and customer ID
     * image paths are left out; [rentOnly] is recorded as the "rent_only" flag.
     */
    fun snapshotJson(rentOnly: Boolean): String = synchronized(lock) {
        // Every list is read inside one lock hold, so no writer that uses the lock can change
        // files partway through. Sale rows are copied as raw stored objects rather than going
        // through the model.
        JSONObject()
            .put("items", org.json.JSONArray(items().map { itemTo(it).apply { remove("photoPath") } }))
            .put("customers", org.json.JSONArray(customers().map { customerTo(it).apply { remove("idFrontPath"); remove("idBackPath") } }))
            .put("rentals", org.json.JSONArray(rentals().map { rentalTo(it) }))
            .put("costs", org.json.JSONArray(costs().map { costTo(it) }))
            .put("sales", org.json.JSONArray(readArray("rent_sales.json")))
            .put("rent_only", rentOnly)
            .toString()
    }

    // ── Items ────────────────────────────────────────────────────────────────
    fun items(): List<RentItem> = readArray("rent_items.json")
        .map { itemFrom(it) }.sortedBy { it.id }

    fun saveItem(i: RentItem): RentItem = synchronized(lock) {
        val all = items().toMutableList()
        // An id of 0 marks a new item. Any other id replaces the stored item with that id, or is
        // appended if no item has it.
        val saved = if (i.id == 0L) {
            val id = nextId(all.map { it.id })
            // A blank code is filled from the new id: id 7 gives "ITM-07" and id 123 gives
            // "ITM-123".
            val code = i.code.ifBlank { "ITM-%02d".format(id) }
            i.copy(id = id, code = code)
        } else i
        // Removing the old copy before adding the saved one keeps ids unique, and sorting keeps
        // the file in id order.
        writeArray("rent_items.json", (all.filter { it.id != saved.id } + saved)
            .sortedBy { it.id }.map { itemTo(it) })
        saved
    }

    /**
     * An id that is not present still rewrites the file unchanged and fires onChange.
     */
    fun deleteItem(id: Long) = synchronized(lock) {
        writeArray("rent_items.json", items().filter { it.id != id }.map { itemTo(it) })
    }

    // ── Customers ────────────────────────────────────────────────────────────
    fun customers(): List<RentCustomer> = readArray("rent_customers.json")
        .map { customerFrom(it) }.sortedBy { it.id }

    fun saveCustomer(c: RentCustomer): RentCustomer = synchronized(lock) {
        val all = customers().toMutableList()
        // Same id-0 rule as saveItem. joined defaults to the first ten characters of
        // CurrencyUtils.nowTimestamp(), and only for new customers.
        val saved = if (c.id == 0L) c.copy(id = nextId(all.map { it.id }),
            joined = c.joined.ifBlank { CurrencyUtils.nowTimestamp().take(10) }) else c
        writeArray("rent_customers.json", (all.filter { it.id != saved.id } + saved)
            .sortedBy { it.id }.map { customerTo(it) })
        saved
    }

    // ── Rentals ──────────────────────────────────────────────────────────────
    fun rentals(): List<Rental> = readArray("rentals.json")
        .map { rentalFrom(it) }.sortedBy { it.id }

    fun addRental(r: Rental): Rental = synchronized(lock) {
        val all = rentals().toMutableList()
        // The incoming id is always ignored and a fresh one assigned. That id exceeds every stored
        // id, so appending keeps the file in id order.
        val saved = r.copy(id = nextId(all.map { it.id }))
        writeArray("rentals.json", (all + saved).map { rentalTo(it) })
        saved
    }

    fun updateRental(r: Rental) = synchronized(lock) {
        // Matches only by id. With no match, the file is rewritten as it was.
        val all = rentals().map { if (it.id == r.id) r else it }
        writeArray("rentals.json", all.map { rentalTo(it) })
    }

    // ── Costs ────────────────────────────────────────────────────────────────
    fun costs(): List<RentCost> = readArray("rent_costs.json")
        .map { costFrom(it) }.sortedByDescending { it.atMs }

    fun addCost(c: RentCost): RentCost = synchronized(lock) {
        val all = costs().toMutableList()
        // An atMs of 0 means "now" and is stamped with the current time. The new row is appended
        // after the list that costs() returns newest first.
        val saved = c.copy(id = nextId(all.map { it.id }),
            atMs = c.atMs.takeIf { it != 0L } ?: System.currentTimeMillis())
        writeArray("rent_costs.json", (all + saved).map { costTo(it) })
        saved
    }

    // ── Direct sales ─────────────────────────────────────────────────────────
    fun sales(): List<RentSale> = readArray("rent_sales.json")
        .map {
            // Missing fields fall back to qty 1, prices 0.0 and pay method "CASH".
            RentSale(
                it.optLong("id"), it.optLong("itemId"), it.optLong("customerId"),
                it.optInt("qty", 1), it.optDouble("unitPrice", 0.0),
                it.optDouble("discount", 0.0), it.optString("payMethod", "CASH"),
                it.optLong("atMs"), it.optString("note")
            )
        }.sortedByDescending { it.atMs }

    /** Record a sale and reduce the item's stock. */
    fun addSale(s: RentSale): RentSale = synchronized(lock) {
        // Same id and timestamp rules as addCost. Sale rows are built inline here because there is
        // no sale mapper.
        val all = sales().toMutableList()
        val saved = s.copy(id = nextId(all.map { it.id }),
            atMs = s.atMs.takeIf { it != 0L } ?: System.currentTimeMillis())
        writeArray("rent_sales.json", (all + saved).map {
            JSONObject().put("id", it.id).put("itemId", it.itemId)
                .put("customerId", it.customerId).put("qty", it.qty)
                .put("unitPrice", it.unitPrice).put("discount", it.discount)
                .put("payMethod", it.payMethod).put("atMs", it.atMs)
                .put("note", it.note)
        })
        // reduce stock for the sold item
        items().firstOrNull { it.id == saved.itemId }?.let {
            // Stock goes down by the sold quantity, floored at zero: 3 units with a sale of 5
            // leaves 0. This happens after the sale row is written, and is skipped when no item
            // has the sale's itemId.
            saveItem(it.copy(units = (it.units - saved.qty).coerceAtLeast(0)))
        }
        saved
    }

    // ── JSON ↔ model ─────────────────────────────────────────────────────────
    private fun itemTo(i: RentItem) = JSONObject()
        .put("id", i.id).put("name", i.name).put("category", i.category).put("code", i.code)
        .put("serial", i.serial).put("units", i.units).put("hourRate", i.hourRate)
        .put("dayRate", i.dayRate).put("weekRate", i.weekRate).put("deposit", i.deposit)
        .put("plate", i.plate).put("model", i.model).put("year", i.year)
        .put("odometer", i.odometer).put("fuel", i.fuel).put("insuranceUntil", i.insuranceUntil)
        .put("condition", i.condition).put("buyPrice", i.buyPrice).put("notes", i.notes)
        .put("photoPath", i.photoPath).put("forSale", i.forSale).put("salePrice", i.salePrice)
    /**
     * Absent keys take the defaults listed here: category "Equipment", units 1, condition "Good",
     * rates and prices 0.0, forSale false.
     */
    private fun itemFrom(o: JSONObject) = RentItem(
        o.optLong("id"), o.optString("name"), o.optString("category", "Equipment"),
        o.optString("code"), o.optString("serial"), o.optInt("units", 1),
        o.optDouble("hourRate", 0.0), o.optDouble("dayRate", 0.0), o.optDouble("weekRate", 0.0),
        o.optDouble("deposit", 0.0), o.optString("plate"), o.optString("model"),
        o.optString("year"), o.optString("odometer"), o.optString("fuel"),
        o.optString("insuranceUntil"), o.optString("condition", "Good"),
        o.optDouble("buyPrice", 0.0), o.optString("notes"), o.optString("photoPath"),
        o.optBoolean("forSale", false), o.optDouble("salePrice", 0.0))

    /**
     * Writes the ID image paths, which snapshotJson strips back out.
     */
    private fun customerTo(c: RentCustomer) = JSONObject()
        .put("id", c.id).put("name", c.name).put("phone", c.phone)
        .put("nationality", c.nationality).put("address", c.address)
        .put("emergency", c.emergency).put("idType", c.idType).put("idNumber", c.idNumber)
        .put("idExpiry", c.idExpiry).put("idFrontPath", c.idFrontPath)
        .put("idBackPath", c.idBackPath).put("trust", c.trust).put("notes", c.notes)
        .put("joined", c.joined)
    /**
     * Defaults are nationality "Omani", idType "Civil ID" and trust "GOOD". Missing strings come
     * back from optString as empty.
     */
    private fun customerFrom(o: JSONObject) = RentCustomer(
        o.optLong("id"), o.optString("name"), o.optString("phone"),
        o.optString("nationality", "Omani"), o.optString("address"), o.optString("emergency"),
        o.optString("idType", "Civil ID"), o.optString("idNumber"), o.optString("idExpiry"),
        o.optString("idFrontPath"), o.optString("idBackPath"), o.optString("trust", "GOOD"),
        o.optString("notes"), o.optString("joined"))

    /**
     * The return fields (returnedMs, lateFee, returnNote, returnPay) are stored with every rental,
     * whether or not it has been returned.
     */
    private fun rentalTo(r: Rental) = JSONObject()
        .put("id", r.id).put("itemId", r.itemId).put("customerId", r.customerId)
        .put("startMs", r.startMs).put("dueMs", r.dueMs).put("deposit", r.deposit)
        .put("paid", r.paid).put("rent", r.rent).put("note", r.note)
        .put("returnedMs", r.returnedMs).put("lateFee", r.lateFee)
        .put("returnNote", r.returnNote).put("payMethod", r.payMethod)
        .put("discount", r.discount).put("vat", r.vat).put("returnPay", r.returnPay)
        .put("qty", r.qty)
    /**
     * A stored qty of 0 or less, or a missing qty, is read as 1. A missing returnedMs is read as
     * 0.
     */
    private fun rentalFrom(o: JSONObject) = Rental(
        o.optLong("id"), o.optLong("itemId"), o.optLong("customerId"),
        o.optLong("startMs"), o.optLong("dueMs"), o.optDouble("deposit", 0.0),
        o.optDouble("paid", 0.0), o.optDouble("rent", 0.0), o.optString("note"),
        o.optLong("returnedMs"), o.optDouble("lateFee", 0.0), o.optString("returnNote"),
        o.optString("payMethod", "CASH"), o.optDouble("discount", 0.0),
        o.optDouble("vat", 0.0), o.optString("returnPay"), o.optInt("qty", 1).coerceAtLeast(1))

    /**
     * Cost rows keep their own atMs, which costs() uses to order them newest first.
     */
    private fun costTo(c: RentCost) = JSONObject()
        .put("id", c.id).put("itemId", c.itemId).put("type", c.type)
        .put("amount", c.amount).put("note", c.note).put("atMs", c.atMs)
    /**
     * A missing type becomes "Service", and a missing amount or atMs becomes 0.
     */
    private fun costFrom(o: JSONObject) = RentCost(
        o.optLong("id"), o.optLong("itemId"), o.optString("type", "Service"),
        o.optDouble("amount", 0.0), o.optString("note"), o.optLong("atMs"))
}
