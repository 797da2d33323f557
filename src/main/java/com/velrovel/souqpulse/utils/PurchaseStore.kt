/*
 * Keeps supplier purchase bills, supplier payments and supplier returns as JSON arrays in three
 * sibling files in a folder under the user's home directory. Every change loads the whole file,
 * edits the list in memory and rewrites the whole file through writeArray, all while holding the
 * shared lock. New records get their id from ShopIds.next over the ids already in that file, and a
 * blank timestamp is filled with the current time. Rename and history-wipe match the supplier by
 * trimmed, lower-cased company name in all three files, and write each file separately.
 */
package com.velrovel.souqpulse.utils

import com.velrovel.souqpulse.domain.model.Purchase
import com.velrovel.souqpulse.domain.model.PurchaseLine
import com.velrovel.souqpulse.domain.model.Supplier
import com.velrovel.souqpulse.domain.model.SupplierPayment
import com.velrovel.souqpulse.domain.model.SupplierReturn
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Stock-IN ledger (purchases from suppliers), kept in JSON files next to
 * the supplier payments and supplier returns.
 */
object PurchaseStore {
    /**
     * Lazy so the folder is made only on first use; the payments and returns files reach this
     * folder through file.parentFile, so touching them also creates it.
     */
    private val file: File by lazy {
        val f = File(File(System.getProperty("user.home"), ".souqpulse").apply { mkdirs() }, "purchases.json")
        f
    }

    /**
     * Shared monitor for all three files. Each read-modify-write must run inside it, or two
     * concurrent adds could load the same list and one write would drop the other's record.
     */
    internal val lock = Any()

    /** All purchases, newest first. */
    fun getAll(): List<Purchase> = synchronized(lock) { load() }.sortedByDescending { it.id }

    /** Unique suppliers by company and seller name. */
    fun suppliers(): List<Supplier> = getAll()
        .map { Supplier(it.supplierCompany, it.sellerName, it.sellerPhone) }
        .distinctBy { "${it.company.trim().lowercase()}|${it.sellerName.trim().lowercase()}" }

    /**
     * Any id on the incoming purchase is ignored and replaced; the returned copy carries the
     * stored id and timestamp.
     */
    fun add(purchase: Purchase): Purchase = synchronized(lock) {
        val all = load()
        val id = ShopIds.next(all.map { it.id })
        // A purchase with timestamp "" is saved with CurrencyUtils.nowTimestamp(); a non-blank
        // timestamp is kept as given.
        val withId = purchase.copy(id = id, timestamp = purchase.timestamp.ifBlank { CurrencyUtils.nowTimestamp() })
        store(all + withId)
        withId
    }

    /**
     * Reads the file again on every call; gives null both when the id is absent and when the file
     * is missing or cannot be parsed.
     */
    fun find(id: Long): Purchase? = synchronized(lock) { load().firstOrNull { it.id == id } }

    /**
     * Swaps the whole record with the same id, timestamp included, and writes nothing when no
     * record has that id.
     */
    fun replace(purchase: Purchase): Boolean = synchronized(lock) {
        val all = load()
        if (all.none { it.id == purchase.id }) return false
        store(all.map { if (it.id == purchase.id) purchase else it })
        true
    }

    /**
     * Writes nothing and returns false when the id is not present.
     */
    fun delete(id: Long): Boolean = synchronized(lock) {
        val all = load()
        if (all.none { it.id == id }) return false
        store(all.filterNot { it.id == id })
        true
    }

    /**
     * A missing or zero-length file counts as no purchases; a parse failure prints the stack trace,
     * copies the file aside and also yields an empty list.
     */
    private fun load(): List<Purchase> {
        if (!file.exists() || file.length() == 0L) return emptyList()
        return try {
            val arr = JSONArray(file.readText(Charsets.UTF_8))
            buildList {
                for (i in 0 until arr.length()) {
                    // Entries that are not JSON objects are skipped without error.
                    val o = arr.optJSONObject(i) ?: continue
                    add(fromJson(o))
                }
            }
        } catch (e: Exception) { e.printStackTrace(); keepCopy(file); emptyList() }
    }

    /**
     * Writes the list in the order given (insertion order), not the newest-first order that getAll
     * returns.
     */
    private fun store(list: List<Purchase>) {
        val arr = JSONArray().apply { list.forEach { put(toJson(it)) } }
        writeArray(file, arr)
    }

    // ---------- supplier payments (paying the company back) ----------

    private val paymentsFile: File by lazy {
        // Lives beside purchases.json; reading file.parentFile forces the purchases file's lazy
        // setup first.
        File(file.parentFile, "supplier_payments.json")
    }

    private val returnsFile: File by lazy {
        File(file.parentFile, "supplier_returns.json")
    }

    // =============================================================
    //  SUPPLIER RETURN  (مرتجع شراء)
    // =============================================================

    fun returns(): List<SupplierReturn> = synchronized(lock) {
        // Only the load runs inside the lock; the sort works on the private copy afterwards.
        loadArray(returnsFile).map { returnFromJson(it) }
    }.sortedByDescending { it.id }

    /**
     * Ids are counted per file, so a return can have the same id as a purchase or payment.
     */
    fun addReturn(r: SupplierReturn): SupplierReturn = synchronized(lock) {
        val all = loadArray(returnsFile).map { returnFromJson(it) }
        val id = ShopIds.next(all.map { it.id })
        val saved = r.copy(id = id, timestamp = r.timestamp.ifBlank { CurrencyUtils.nowTimestamp() })
        val arr = JSONArray().apply { (all + saved).forEach { put(returnToJson(it)) } }
        writeArray(returnsFile, arr)
        saved
    }

    /**
     * Leaves the file untouched and returns false when the id is not found.
     */
    fun deleteReturn(id: Long): Boolean = synchronized(lock) {
        val all = loadArray(returnsFile).map { returnFromJson(it) }
        if (all.none { it.id == id }) return false
        val arr = JSONArray().apply { all.filterNot { it.id == id }.forEach { put(returnToJson(it)) } }
        writeArray(returnsFile, arr)
        true
    }

    /**
     * Wipe one supplier company's history — bills (المشتريات), paybacks (تسديد) and returns (مرتجع).
     * Returns the number of records removed.
     */
    fun deleteCompanyHistory(company: String): Int = synchronized(lock) {
        // Normalised key: " Acme Co " and "acme co" both become "acme co", so they match.
        val key = company.trim().lowercase()
        var removed = 0
        // bills
        val bills = load()
        // Each file is rewritten only when it holds at least one match, so files without this
        // company are never touched.
        if (bills.any { it.supplierCompany.trim().lowercase() == key }) {
            removed += bills.count { it.supplierCompany.trim().lowercase() == key }
            store(bills.filterNot { it.supplierCompany.trim().lowercase() == key })
        }
        // payments
        val pays = loadArray(paymentsFile).map { paymentFromJson(it) }
        // Payments use the same match and write rule as bills.
        if (pays.any { it.supplierCompany.trim().lowercase() == key }) {
            removed += pays.count { it.supplierCompany.trim().lowercase() == key }
            val arr = JSONArray().apply { pays.filterNot { it.supplierCompany.trim().lowercase() == key }.forEach { put(paymentToJson(it)) } }
            writeArray(paymentsFile, arr)
        }
        // returns
        val rets = loadArray(returnsFile).map { returnFromJson(it) }
        // Returns use the same match and write rule as bills.
        if (rets.any { it.supplierCompany.trim().lowercase() == key }) {
            removed += rets.count { it.supplierCompany.trim().lowercase() == key }
            val arr = JSONArray().apply { rets.filterNot { it.supplierCompany.trim().lowercase() == key }.forEach { put(returnToJson(it)) } }
            writeArray(returnsFile, arr)
        }
        // Sum across all three files, e.g. 2 bills, 1 payment and 0 returns gives 3.
        removed
    }

    /**
     * purchaseId and branchId are left out when 0; returnFromJson reads a missing value back as 0,
     * so the round trip keeps them. Lines store only product id, barcode, name, quantity and unit
     * cost.
     */
    internal fun returnToJson(r: SupplierReturn): JSONObject = JSONObject()
        .put("id", r.id).put("timestamp", r.timestamp)
        .put("supplierCompany", r.supplierCompany)
        .put("note", r.note).put("by", r.by)
        .apply {
            if (r.purchaseId != 0L) put("purchaseId", r.purchaseId)
            if (r.branchId != 0L) put("branchId", r.branchId)
        }
        .put("items", JSONArray().apply {
            r.items.forEach { l ->
                put(JSONObject().put("productId", l.productId).put("barcode", l.barcode).put("name", l.name)
                    .put("quantity", l.quantity).put("unitCost", l.unitCost))
            }
        })

    /**
     * A missing "items" array gives a return with no lines; line fields absent from the JSON fall
     * back to empty strings and zeros.
     */
    internal fun returnFromJson(o: JSONObject): SupplierReturn {
        val items = o.optJSONArray("items") ?: JSONArray()
        return SupplierReturn(
            id = o.optLong("id"),
            timestamp = o.optString("timestamp"),
            supplierCompany = o.optString("supplierCompany"),
            purchaseId = o.optLong("purchaseId", 0L),
            items = (0 until items.length()).mapNotNull { items.optJSONObject(it) }.map { l ->
                PurchaseLine(
                    productId = l.optLong("productId"), barcode = l.optString("barcode"),
                    name = l.optString("name"), quantity = l.optInt("quantity"), unitCost = l.optDouble("unitCost", 0.0)
                )
            },
            note = o.optString("note"),
            by = o.optString("by"),
            branchId = o.optLong("branchId", 0L)
        )
    }

    /** Full data wipe. Backs up the three stores first. */
    fun clearAll(backupDir: File) {
        // Each existing file is copied into backupDir under its own name, replacing any earlier
        // copy. A failed copy is swallowed by runCatching, and the file is reset to "[]" anyway.
        synchronized(lock) {
            listOf(file, paymentsFile, returnsFile).forEach { src ->
                if (src.exists()) runCatching { src.copyTo(File(backupDir, src.name), overwrite = true) }
                // Runs even for files that did not exist, so all three files exist afterwards.
                // This write goes straight to the file, not through writeArray.
                src.writeText("[]", Charsets.UTF_8)
            }
        }
    }

    /**
     * Returns false and writes nothing when no payment has this id.
     */
    fun deletePayment(id: Long): Boolean = synchronized(lock) {
        val all = loadArray(paymentsFile).map { paymentFromJson(it) }
        if (all.none { it.id == id }) return false
        val arr = JSONArray().apply { all.filterNot { it.id == id }.forEach { put(paymentToJson(it)) } }
        writeArray(paymentsFile, arr)
        true
    }

    /** All supplier payments, newest first. */
    fun payments(): List<SupplierPayment> = synchronized(lock) {
        // Sorted newest first by id, outside the lock.
        loadArray(paymentsFile).map { paymentFromJson(it) }
    }.sortedByDescending { it.id }

    /**
     * Same pattern as add: fresh id from the existing payment ids, blank timestamp filled with the
     * current time.
     */
    fun addPayment(payment: SupplierPayment): SupplierPayment = synchronized(lock) {
        val all = loadArray(paymentsFile).map { paymentFromJson(it) }
        val id = ShopIds.next(all.map { it.id })
        val saved = payment.copy(id = id, timestamp = payment.timestamp.ifBlank { CurrencyUtils.nowTimestamp() })
        val arr = JSONArray().apply { (all + saved).forEach { put(paymentToJson(it)) } }
        writeArray(paymentsFile, arr)
        saved
    }

    /**
     * Same empty and failure rules as load, but returns raw JSON objects for the caller to
     * convert.
     */
    private fun loadArray(f: File): List<JSONObject> {
        if (!f.exists() || f.length() == 0L) return emptyList()
        return try {
            val arr = JSONArray(f.readText(Charsets.UTF_8))
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
        } catch (e: Exception) { e.printStackTrace(); keepCopy(f); emptyList() }
    }

    /**
     * Rename a supplier. Repoints the company name on every bill, supplier payment and return of
     * [oldCompany]; on bills the seller name and phone are taken from [to] unless those are blank.
     * Returns the bills that were changed.
     */
    fun renameSupplier(oldCompany: String, to: Supplier): List<Purchase> = synchronized(lock) {
        // Matching ignores case and surrounding spaces; the new name is only trimmed, so its case
        // is kept as given.
        val key = oldCompany.trim().lowercase()
        val newCompany = to.company.trim()
        var changed = emptyList<Purchase>()
        // bills
        val bills = load()
        // Membership in this list decides which bills are rewritten below.
        val moved = bills.filter { it.supplierCompany.trim().lowercase() == key }
        if (moved.isNotEmpty()) {
            // Holds the bills as they were before the rename, with the old company and seller
            // details.
            changed = moved
            store(bills.map {
                // With to.sellerName "  " the bill keeps its old seller name; with "Omar" it
                // becomes "Omar". The phone follows the same rule.
                if (it in moved) it.copy(
                    supplierCompany = newCompany,
                    sellerName = to.sellerName.trim().ifBlank { it.sellerName },
                    sellerPhone = to.phone.trim().ifBlank { it.sellerPhone }
                ) else it
            })
        }
        // payments
        val pays = loadArray(paymentsFile).map { paymentFromJson(it) }
        // Payments and returns only carry a company name, so only that field changes for them.
        if (pays.any { it.supplierCompany.trim().lowercase() == key }) {
            val arr = JSONArray().apply {
                pays.forEach { p -> put(paymentToJson(if (p.supplierCompany.trim().lowercase() == key) p.copy(supplierCompany = newCompany) else p)) }
            }
            writeArray(paymentsFile, arr)
        }
        // returns
        val rets = loadArray(returnsFile).map { returnFromJson(it) }
        // Returns get the same company-only rewrite as payments.
        if (rets.any { it.supplierCompany.trim().lowercase() == key }) {
            val arr = JSONArray().apply {
                rets.forEach { r -> put(returnToJson(if (r.supplierCompany.trim().lowercase() == key) r.copy(supplierCompany = newCompany) else r)) }
            }
            writeArray(returnsFile, arr)
        }
        changed
    }

    /**
     * Readers never see a half-written target: the text is fully written to "<name>.tmp" first,
     * then moved over the target.
     */
    private fun writeArray(target: File, arr: JSONArray) {
        // Write to a sibling temp file, then move it over the target.
        val tmp = File(target.parentFile, "${target.name}.tmp")
        // Indented by 2 spaces so the files stay readable by hand.
        val text = arr.toString(2)
        tmp.writeText(text, Charsets.UTF_8)
        try {
            // The atomic move swaps in the whole file in one step; when the file system cannot do
            // that, a plain replacing move is used instead.
            Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } catch (e: AtomicMoveNotSupportedException) {
            Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    /**
     * purchaseId and branchId are written only when non-zero, the same rule as returnToJson.
     */
    internal fun paymentToJson(p: SupplierPayment): JSONObject = JSONObject()
        .put("id", p.id)
        .put("timestamp", p.timestamp)
        .put("supplierCompany", p.supplierCompany)
        .put("amount", p.amount)
        .put("paidFrom", p.paidFrom)
        .put("note", p.note)
        .put("paidBy", p.paidBy)
        .apply {
            if (p.purchaseId != 0L) put("purchaseId", p.purchaseId)
            if (p.branchId != 0L) put("branchId", p.branchId)
        }

    /**
     * A payment saved without "paidFrom" reads back as "CASH"; a missing amount reads back as 0.0.
     */
    internal fun paymentFromJson(o: JSONObject): SupplierPayment = SupplierPayment(
        id = o.optLong("id"),
        timestamp = o.optString("timestamp"),
        supplierCompany = o.optString("supplierCompany"),
        amount = o.optDouble("amount", 0.0),
        paidFrom = o.optString("paidFrom", "CASH"),
        note = o.optString("note"),
        paidBy = o.optString("paidBy"),
        purchaseId = o.optLong("purchaseId", 0L),
        branchId = o.optLong("branchId", 0L)
    )

    /**
     * Category and serials are left out when blank; fromJson reads them back with optString, which
     * gives an empty string, so the round trip keeps them.
     */
    internal fun toJson(p: Purchase): JSONObject = JSONObject()
        .put("id", p.id)
        .put("timestamp", p.timestamp)
        .put("supplierCompany", p.supplierCompany)
        .put("sellerName", p.sellerName)
        .put("sellerPhone", p.sellerPhone)
        .put("supplierInvoiceNo", p.supplierInvoiceNo)
        .put("note", p.note)
        .put("receivedBy", p.receivedBy)
        .put("paidNow", p.paidNow)
        .put("paidFrom", p.paidFrom)
        .apply { if (p.branchId != 0L) put("branchId", p.branchId) }
        .put("items", JSONArray().apply {
            p.items.forEach { l ->
                put(JSONObject().apply {
                    put("productId", l.productId)
                    put("barcode", l.barcode)
                    put("name", l.name)
                    put("quantity", l.quantity)
                    put("unitCost", l.unitCost)
                    put("sellPrice", l.sellPrice)
                    if (l.category.isNotBlank()) put("category", l.category)
                    if (l.serials.isNotBlank()) put("serials", l.serials)
                })
            }
        })

    /**
     * Builds the purchase without paidNow first, so base.totalCost is available for the default
     * below.
     */
    internal fun fromJson(o: JSONObject): Purchase {
        val items = o.optJSONArray("items") ?: JSONArray()
        val base = Purchase(
            id = o.optLong("id"),
            timestamp = o.optString("timestamp"),
            supplierCompany = o.optString("supplierCompany"),
            sellerName = o.optString("sellerName"),
            sellerPhone = o.optString("sellerPhone"),
            supplierInvoiceNo = o.optString("supplierInvoiceNo"),
            note = o.optString("note"),
            receivedBy = o.optString("receivedBy"),
            items = (0 until items.length()).mapNotNull { items.optJSONObject(it) }.map { l ->
                PurchaseLine(
                    productId = l.optLong("productId"),
                    barcode = l.optString("barcode"),
                    name = l.optString("name"),
                    quantity = l.optInt("quantity"),
                    unitCost = l.optDouble("unitCost", 0.0),
                    sellPrice = l.optDouble("sellPrice", 0.0),
                    category = l.optString("category"),
                    serials = l.optString("serials")
                )
            },
            paidFrom = o.optString("paidFrom", "CASH"),
            branchId = o.optLong("branchId", 0L)
        )
        // Default to fully paid when the field is missing.
        val paid = if (o.has("paidNow")) o.optDouble("paidNow", 0.0) else base.totalCost
        // A stored bill with no "paidNow" key reads back with paidNow equal to its totalCost, e.g.
        // 500.0; an explicit "paidNow": 0 stays 0.
        return base.copy(paidNow = paid)
    }
}
