/*
 * Keeps a catalogue of extra "other" items and a separate sales log, each in its own JSON file in
 * a folder under the user's home directory. Every public call takes the shared lock, reads the
 * whole file with list() or sales(), changes the list in memory and writes it all back. Selling
 * changes the item file first and then appends a Sale. undo() reverses this, and a qty of 0 in a
 * Sale marks a balance sale.
 */
package com.velrovel.souqpulse.utils

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * كاتالوج الأصناف "أخرى" — منتج إضافي مع كمية في المخزن، يُسحب منه عند البيع، ويُعاد عند إلغاء
 * العمليّة. مخزّن في ملف JSON واحد. Thread-safe بقفل مشترك.
 * لا يلمس ملف التقارير/المخزون الرئيسي — إضافة كاملة بجوارها.
 */
object OtherItemsStore {
    /**
     * The folder is created on first access, so every later read and write can assume it exists.
     */
    private val file: File by lazy {
        val dir = File(System.getProperty("user.home"), ".souqpulse")
        if (!dir.exists()) dir.mkdirs()
        File(dir, "other_items.json")
    }
    /**
     * Every public method synchronizes on this one lock. JVM monitors are reentrant, so save(),
     * sell() and undo() can call list() and sales() while already holding it.
     */
    private val lock = Any()

    fun list(): List<OtherItem> = synchronized(lock) {
        // A missing file means an empty catalogue. A file that cannot be parsed is copied aside
        // and read as empty.
        if (!file.exists()) return@synchronized emptyList()
        try {
            val arr = JSONArray(file.readText(Charsets.UTF_8))
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map {
                // Missing fields fall back to 0 or false. Entries with a blank name are dropped
                // after mapping.
                OtherItem(
                    name = it.optString("name"),
                    price = it.optDouble("price", 0.0),
                    stock = it.optInt("stock", 0),
                    sold = it.optInt("sold", 0),
                    cost = it.optDouble("cost", 0.0),
                    isBalance = it.optBoolean("isBalance", false),
                    balance = it.optDouble("balance", 0.0),
                    balanceTotal = it.optDouble("balanceTotal", 0.0)
                )
            }.filter { it.name.isNotBlank() }
        } catch (e: Exception) { e.printStackTrace(); keepCopy(file); emptyList() }
    }

    private fun write(items: List<OtherItem>) {
        val arr = JSONArray()
        items.forEach {
            arr.put(JSONObject()
                .put("name", it.name).put("price", it.price).put("stock", it.stock)
                .put("sold", it.sold).put("cost", it.cost)
                .put("isBalance", it.isBalance).put("balance", it.balance).put("balanceTotal", it.balanceTotal))
        }
        // The text is written to a .tmp file first, and the target is replaced only after that
        // whole write has finished.
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(arr.toString(2), Charsets.UTF_8)
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }

    /** يحفظ/يحدّث صنفاً. [replacing] = الاسم الأصلي عند التعديل. */
    /** يحفظ (إضافة/تعديل). الاسم ينظَّف من أي لاحقة بعد " / " تلقائياً. */
    fun save(item: OtherItem, replacing: String? = null): List<OtherItem> = synchronized(lock) {
        // Names are normalised before matching. For example, "  Card / 5 " becomes "Card".
        // Negative numbers are clamped to 0. Balance cost keeps six decimals: 0.0123456789 × 1e6
        // rounds to 12346, which gives 0.012346.
        val clean = item.copy(
            name = item.name.trim().substringBefore(" / ").trim(),
            price = CurrencyUtils.round3(item.price.coerceAtLeast(0.0)),
            stock = item.stock.coerceAtLeast(0),
            // تكلفة صنف الرصيد تُحفظ بست خانات عشرية
            cost = if (item.isBalance) Math.round(item.cost.coerceAtLeast(0.0) * 1000000) / 1e6
                   else CurrencyUtils.round3(item.cost.coerceAtLeast(0.0)),
            balance = CurrencyUtils.round3(item.balance.coerceAtLeast(0.0)),
            balanceTotal = CurrencyUtils.round3(item.balanceTotal.coerceAtLeast(0.0))
        )
        // The search uses the old name when one is given. If no item has that name, it falls back
        // to the new name, so a rename onto an existing entry overwrites that entry instead of
        // adding a duplicate.
        val key = (replacing ?: clean.name).lowercase(Locale.ROOT)
        val all = list().toMutableList()
        var idx = all.indexOfFirst { it.name.lowercase(Locale.ROOT) == key }
        if (idx < 0) idx = all.indexOfFirst { it.name.equals(clean.name, true) }
        // The existing sold counter is kept, so editing an item never resets its sales total.
        if (idx >= 0) all[idx] = clean.copy(sold = all[idx].sold) else all.add(clean)
        write(all); all
    }

    fun delete(name: String): List<OtherItem> = synchronized(lock) {
        // Matching ignores case. The file is rewritten even when no item matched.
        val all = list().filterNot { it.name.equals(name, true) }
        write(all); all
    }

    /** يستهلك [qty] من الصنف عند البيع (يمنعه تحت الصفر). */
    fun sold(name: String, qty: Int) = synchronized(lock) {
        val all = list()
        // An unknown name returns without writing.
        if (all.none { it.name.equals(name.trim(), true) }) return@synchronized
        write(all.map {
            if (it.name.equals(name.trim(), true))
                // Stock is floored at 0, but sold grows by the full qty. For example, with stock 2
                // and qty 5, stock becomes 0 and sold grows by 5.
                it.copy(stock = (it.stock - qty).coerceAtLeast(0), sold = it.sold + qty)
            else it
        })
    }

    /* === سجلّ بيع "أخرى" منفصل + خصم المخزون + إلغاء === */
    data class Sale(val id: Long, val timestamp: String, val name: String, val qty: Int, val amount: Double, val method: String, val cost: Double = 0.0) { val profit: Double get() = Math.round((amount - cost) * 1000) / 1000.0 }
    /**
     * Sits beside the item file, in the same folder.
     */
    private val salesFile: File by lazy { File(file.parentFile, "other_sales.json") }

    fun sales(): List<Sale> = synchronized(lock) {
        if (!salesFile.exists()) return@synchronized emptyList()
        try {
            val a = org.json.JSONArray(salesFile.readText(Charsets.UTF_8))
            (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map {
                Sale(it.optLong("id"), it.optString("ts"), it.optString("name"), it.optInt("qty"), it.optDouble("amount", 0.0), it.optString("method"), it.optDouble("cost", 0.0))
            }
        } catch (e: Exception) { e.printStackTrace(); keepCopy(salesFile); emptyList() }
    }

    private fun writeSales(list: List<Sale>) {
        val a = org.json.JSONArray()
        list.forEach { a.put(org.json.JSONObject().put("id", it.id).put("ts", it.timestamp).put("name", it.name).put("qty", it.qty).put("amount", it.amount).put("method", it.method).put("cost", it.cost)) }
        val tmp = File(salesFile.parentFile, salesFile.name + ".tmp")
        tmp.writeText(a.toString(2), Charsets.UTF_8)
        Files.move(tmp.toPath(), salesFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }

    /** يبيع [qty] من الصنف: يخصم المخزون ويسجّل عملية. false إن لم يوجد الصنف أو كانت الكمية غير صالحة. */
    fun sell(name: String, qty: Int, method: String, unitPrice: Double? = null): Boolean = synchronized(lock) {
        // Returns false without touching either file if the item is unknown, qty ≤ 0, or qty
        // exceeds stock. For example, with stock 5, a qty of 6 is refused.
        val items = list()
        val item = items.firstOrNull { it.name.equals(name.trim(), true) } ?: return@synchronized false
        if (qty <= 0 || qty > item.stock) return@synchronized false
        // Matching uses identity (===), so only the exact entry found above changes.
        write(items.map { if (it === item) it.copy(stock = it.stock - qty, sold = it.sold + qty) else it })
        val cur = sales()
        // The next id is the current maximum plus one, or 1 when the log is empty. For example,
        // existing ids 3 and 7 give 8.
        val id = (cur.maxOfOrNull { it.id } ?: 0L) + 1L
        // The amount uses unitPrice when it is given and the catalogue price otherwise. Cost is
        // the item's stored cost times qty.
        writeSales(cur + Sale(id, com.velrovel.souqpulse.utils.CurrencyUtils.nowTimestamp(), item.name, qty,
            com.velrovel.souqpulse.utils.CurrencyUtils.round3((unitPrice ?: item.price) * qty), method, com.velrovel.souqpulse.utils.CurrencyUtils.round3(item.cost * qty)))
        true
    }

    /** يبيع مبلغ [amount] من صنف "رصيد": ينقص الرصيد المتبقي. يرفض تجاوز المتبقي. */
    fun sellBalance(name: String, amount: Double, method: String): Boolean = synchronized(lock) {
        val items = list()
        // Only items flagged isBalance qualify.
        val item = items.firstOrNull { it.isBalance && it.name.equals(name.trim(), true) } ?: return@synchronized false
        val a = com.velrovel.souqpulse.utils.CurrencyUtils.round3(amount)
        // The 0.0005 margin lets an amount that equals the remaining balance after rounding still
        // pass.
        if (a <= 0.0 || a > item.balance + 0.0005) return@synchronized false
        write(items.map { if (it === item) it.copy(balance = com.velrovel.souqpulse.utils.CurrencyUtils.round3((it.balance - a).coerceAtLeast(0.0))) else it })
        val cur = sales()
        // qty 0 marks this as a balance sale. Cost is the amount times the per-unit cost, which is
        // why save() keeps that cost at six decimals.
        writeSales(cur + Sale((cur.maxOfOrNull { it.id } ?: 0L) + 1L, com.velrovel.souqpulse.utils.CurrencyUtils.nowTimestamp(), item.name, 0, a, method, com.velrovel.souqpulse.utils.CurrencyUtils.round3(a * item.cost)))
        true
    }

    /** يلغي عملية بيع: يُعيد الكمية (أو الرصيد) للصنف ويحذف السجلّ. */
    fun undo(saleId: Long): Boolean = synchronized(lock) {
        val s = sales().firstOrNull { it.id == saleId } ?: return@synchronized false
        // Restores by name, ignoring case. A balance sale gives back its amount. Other sales give
        // back stock and reduce sold, floored at 0.
        write(list().map {
            if (!it.name.equals(s.name, true)) it
            else if (it.isBalance && s.qty == 0) it.copy(balance = com.velrovel.souqpulse.utils.CurrencyUtils.round3(it.balance + s.amount))
            else it.copy(stock = it.stock + s.qty, sold = (it.sold - s.qty).coerceAtLeast(0))
        })
        // The log is re-read and the entry removed only after the item file has been written.
        writeSales(sales().filter { it.id != saleId })
        true
    }
}
