/*
 * Stores held bills as a JSON array in one file under dir. Each public call holds one lock, reads
 * the whole list via load and, for add or remove, rewrites it via write. toJson and fromJson map a
 * bill to and from one array element.
 */
package com.velrovel.souqpulse.utils

object HeldBillStore {
    /** Directory holding the held-bills file; can be pointed elsewhere,
     *  e.g. at a temp dir instead of the real home directory. */
    var dir = java.io.File(System.getProperty("user.home"), ".souqpulse")

    /**
     * Rebuilt from dir on each access, creating the directory if missing, so changing dir applies
     * to the next call.
     */
    private val file: java.io.File
        get() = java.io.File(dir.apply { mkdirs() }, "held_bills.json")
    private val lock = Any()

    fun getAll(): List<HeldBill> = synchronized(lock) {
        try { load() } catch (e: Exception) { emptyList() }
    }.sortedBy { it.createdAt }

    /** Returns the saved bill with its final (collision-free) id. */
    fun add(bill: HeldBill): HeldBill = synchronized(lock) {
        val all = load()
        // Bump the id until unique so remove(id) can't ever affect more than one.
        var id = bill.id
        // With ids 5 and 6 stored, adding id 5 tries 5 and 6, then saves 7.
        while (all.any { it.id == id }) id++
        val saved = bill.copy(id = id)
        write(all + saved)
        // Callers must keep this copy, as its id may differ from the one passed in.
        saved
    }

    fun remove(id: Long) = synchronized(lock) {
        write(load().filterNot { it.id == id })
    }

    private fun write(all: List<HeldBill>) {
        val arr = org.json.JSONArray()
        all.forEach { arr.put(toJson(it)) }
        val tmp = java.io.File(file.parentFile, file.name + ".tmp")
        // Writing to a sibling first means a failed write leaves the real file untouched.
        tmp.writeText(arr.toString(2))
        java.nio.file.Files.move(tmp.toPath(), file.toPath(),
            java.nio.file.StandardCopyOption.REPLACE_EXISTING)
    }

    private fun load(): List<HeldBill> {
        if (!file.exists() || file.length() == 0L) return emptyList()
        return try {
            // Any read or parse failure is printed and rethrown, so add or remove fail and leave
            // the file as it is; getAll shows no bills in that case.
            val arr = org.json.JSONArray(file.readText())
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map { fromJson(it) }
        } catch (e: Exception) { e.printStackTrace(); throw e }
    }

    internal fun toJson(b: HeldBill): org.json.JSONObject = org.json.JSONObject().apply {
        put("id", b.id)
        put("createdAt", b.createdAt)
        // Null is written as JSON null so fromJson can restore it through isNull.
        put("customerId", b.customerId ?: org.json.JSONObject.NULL)
        put("customerName", b.customerName)
        put("pointsRedeemed", b.pointsRedeemed)
        put("discountPercent", b.discountPercent)
        put("discountValue", b.discountValue)
        put("manualSaleTime", b.manualSaleTime)
        put("lines", org.json.JSONArray().apply { b.lines.forEach { l ->
            put(org.json.JSONObject().apply {
                put("productId", l.productId); put("productName", l.productName)
                put("quantity", l.quantity); put("unitPrice", l.unitPrice); put("note", l.note)
            })
        }})
    }

    /**
     * Missing fields default to zero, empty string or false, quantity to 1 and lines to empty;
     * non-object entries are skipped.
     */
    internal fun fromJson(o: org.json.JSONObject): HeldBill = HeldBill(
        id = o.optLong("id"),
        createdAt = o.optLong("createdAt"),
        customerId = if (o.isNull("customerId")) null else o.optLong("customerId"),
        customerName = o.optString("customerName"),
        pointsRedeemed = o.optInt("pointsRedeemed"),
        discountPercent = o.optBoolean("discountPercent"),
        discountValue = o.optDouble("discountValue", 0.0),
        manualSaleTime = o.optLong("manualSaleTime"),
        lines = (o.optJSONArray("lines") ?: org.json.JSONArray()).let { a ->
            (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map { l ->
                HeldLine(l.optLong("productId"), l.optString("productName"),
                    l.optInt("quantity", 1), l.optDouble("unitPrice", 0.0), l.optString("note"))
            }
        }
    )
}
