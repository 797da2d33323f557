/*
 * Keeps this computer's shop data files in step with other computers by turning them into hashed
 * sync entries. These entries are one per list record with a positive id, one each for categories,
 * shared settings and auth, and one per photo or single file. A properties state file maps each
 * "kind|key" to the hash last sent or received. changes() reports entries whose hash differs from
 * that map and keys that have disappeared. acknowledge() then records what was delivered, and
 * apply() writes incoming records to disk and re-hashes them so they are not sent back.
 */
package com.velrovel.souqpulse.utils

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.Base64
import java.util.Properties
import org.json.JSONArray
import org.json.JSONObject

/**
 * The object holds no cached data, so every call rereads the files under dir.
 */
object ShopFiles : ShopFileLayer {

    /**
     * Every path here, including the state file and the shared/local string mapping, is resolved
     * against this value each time it is used.
     */
    var dir: File = File(System.getProperty("user.home"), ".souqpulse")

    private val stateFile get() = File(dir, "shop_sync_files.properties")

    /**
     * A linked map, so current() and changes() visit the lists in this order, which decides what
     * fits under maxBytes first.
     */
    private val LISTS: Map<String, String> = linkedMapOf(
        "purchases" to "purchases.json",
        "supplier_payments" to "supplier_payments.json",
        "supplier_returns" to "supplier_returns.json",
        "quick_sales" to "quick_sales.json",
        "wallet_payments" to "wallet_payments.json",
        "stock_updates" to "stock_updates.json",
        "quotations" to "quotations.json",
        "service_jobs" to "service_jobs.json",
        "used_buys" to "used_buys.json",
        "offers" to "offers.json",
        "branch_transfers" to "branch_transfers.json"
    )

    /**
     * Only plain files directly inside these folders are synced, keyed "folder/name".
     */
    private val PHOTO_DIRS = listOf("logo", "product_images", "service_photos", "used_buy_ids")

    private val SINGLE_FILES = listOf("payment_qr.png")

    /**
     * Empty files and files longer than this many bytes get no entry.
     */
    private const val MAX_FILE = 3_000_000L

    // Settings that belong to this computer only and are never shared.
    val DEVICE_SETTINGS: Set<String> = setOf(
        "language",
        "printerInterface",
        "networkIpPort",
        "printerComPort",
        "printerBaud",
        "selectedPrinterName",
        "paperSize",
        "autoPrintReceipt",
        "labelPrinterName",
        "labelSize",
        "poleDisplayEnabled",
        "poleDisplayPort",
        "poleDisplayBaud",
        "poleDisplayType",
        "stationId",
        "cPanelServerUrl",
        "cPanelSecretKey",
        "enableWebSync",
        "lanMode",
        "lanHubAddress",
        "lanKey",
        "printVia",
        "themeMode",
        "themeAccent",
        "invoiceFollowsTheme",
        "screenZoom",
        "salesLayout",
        "onScreenKeyboard",
        "timeZoneMode",
        "detectedTimeZone",
        "detectedPlace",
        "autoStart",
        "autoUpdates",
        "topClock",
        "topStation",
        "topDueChip",
        "topLanguage",
        "topTheme",
        "shortcutBar",
        "shortcutTabs",
        "autoLabelUsedBuy",
        "autoLabelService",
        "autoLabelOnSave",
        "autoLabelPurchase"
    )

    /**
     * Reads and writes of a list file happen under the same lock its store uses. The three
     * purchase lists share PurchaseStore.lock, and unknown kinds lock on this object.
     */
    private fun listLock(t: String): Any = when (t) {
        "purchases", "supplier_payments", "supplier_returns" -> PurchaseStore.lock
        "quick_sales" -> QuickSaleStore.lock
        "stock_updates" -> StockUpdateStore.lock
        "quotations" -> QuotationStore.lock
        "service_jobs" -> ServiceJobStore.lock
        "used_buys" -> UsedBuyStore.lock
        "offers" -> OfferStore.lock
        "branch_transfers" -> BranchTransferStore.lock
        "wallet_payments" -> WalletStore.lock
        else -> this
    }

    /**
     * A lowercase hex SHA-1 of the UTF-8 text, 40 characters long, used as an entry's change tag.
     */
    private fun sha1(s: String): String =
        MessageDigest.getInstance("SHA-1").digest(s.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    /**
     * A missing, empty or unparsable file yields an empty array, so a corrupt list counts as zero
     * records.
     */
    private fun readArray(f: File): JSONArray = try {
        if (f.isFile && f.length() > 0) JSONArray(f.readText(Charsets.UTF_8)) else JSONArray()
    } catch (e: Exception) {
        e.printStackTrace(); JSONArray()
    }

    private fun unparsable(f: File): Boolean = f.isFile && f.length() > 0 &&
        try { JSONArray(f.readText(Charsets.UTF_8)); false } catch (e: Exception) { true }

    /**
     * Every string in v goes through toShared against dir, so hashes and payloads use the shared
     * form; local reverses this on apply.
     */
    private fun shared(v: Any?) = ShopPaths.mapStrings(v) { ShopPaths.toShared(it, dir) }

    private fun local(v: Any?) = ShopPaths.mapStrings(v) { ShopPaths.toLocal(it, dir) }

    private fun settingsFile(): File = File(dir, "settings.properties")
    /**
     * Returns null when there is no settings file. Load errors propagate, and current() catches
     * them.
     */
    private fun sharedSettings(): JSONObject? {
        val f = settingsFile()
        if (!f.isFile) return null
        val p = Properties().apply { FileInputStream(f).use { load(it) } }
        val o = JSONObject()
        p.stringPropertyNames()
            .filter { it !in DEVICE_SETTINGS }
            .forEach { o.put(it, ShopPaths.toShared(p.getProperty(it), dir)) }
        return o
    }

    fun hasData(): Boolean = localCounts().values.any { it > 0 }

    /**
     * Each list is counted under its lock, and the categories count is added last.
     */
    override fun localCounts(): Map<String, Int> =
        LISTS.mapValues { (t, name) ->
            synchronized(listLock(t)) { readArray(File(dir, name)).length() }
        } + ("categories" to CategoryStore.loadAll().size)

    /**
     * Items move into backupDir, replacing anything of the same name, and a failed move is printed
     * and skipped. Deleting the state file afterwards means no deletions are reported for the
     * moved data.
     */
    override fun wipe(backupDir: File) {
        backupDir.mkdirs()
        val names = LISTS.values + listOf("categories.json") + SINGLE_FILES + PHOTO_DIRS
        for (n in names) {
            val f = File(dir, n)
            if (f.exists()) try {
                Files.move(f.toPath(), File(backupDir, n).toPath(), StandardCopyOption.REPLACE_EXISTING)
            } catch (e: Throwable) { e.printStackTrace() }
        }
        stateFile.delete()
    }

    /**
     * Builds a string of the name, size and mtime of each top-level file, sorted by name, then
     * each photo folder's listing after a |folder| marker. State, .db, .log and .tmp files are
     * excluded. Any exception yields null.
     */
    override fun fingerprint(): String? {
        return try {
            val sb = StringBuilder()
            dir.listFiles()?.filter { it.isFile && !it.name.startsWith("shop_sync") && !it.name.contains(".db") && !it.name.endsWith(".log") && !it.name.endsWith(".tmp") }
                ?.sortedBy { it.name }?.forEach { f ->
                    sb.append(f.name).append(':').append(f.length()).append(':').append(f.lastModified()).append(';')
                }
            for (d in PHOTO_DIRS) {
                sb.append('|').append(d).append('|')
                File(dir, d).listFiles()?.sortedBy { it.name }?.forEach { f ->
                    sb.append(f.name).append(':').append(f.length()).append(':').append(f.lastModified()).append(';')
                }
            }
            sb.toString()
        } catch (e: Exception) { null }
    }

    /**
     * kind and key form the state key "kind|key". load builds the payload lazily, so file bytes
     * are read only when the entry must be sent.
     */
    private class Entry(val kind: String, val key: String, val hash: String, val load: () -> String)

    private fun current(): Map<String, Entry> {
        val out = LinkedHashMap<String, Entry>()
        /**
         * A later entry with the same key replaces an earlier one, so duplicate ids in a list keep
         * the last object.
         */
        fun add(e: Entry?) { if (e != null) out[e.kind + "|" + e.key] = e }

        for ((t, name) in LISTS) {
            val arr = synchronized(listLock(t)) { readArray(File(dir, name)) }
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val id = o.optLong("id")
                if (id <= 0) continue
                // The hash and the payload come from the same canonical string, so the stored hash
                // always matches what was sent.
                val shared = ShopPaths.canon(shared(o))
                add(Entry(t, id.toString(), sha1(shared)) { shared })
            }
        }

        /**
         * All categories form one entry, "categories|all", so any change resends the whole list.
         */
        val cats = CategoryStore.loadAll()
        if (cats.isNotEmpty()) {
            val owners = CategoryStore.loadOwnerSets()
            val arr = JSONArray()
            for ((n, ar) in cats) {
                val co = JSONObject().put("name", n).put("ar", ar)
                // Owners are looked up by lowercased name. An owner set of {0,5} gives branch 5
                // and branches [0,5], {5} gives only branch 5, and {0} gives only branches [0].
                owners[n.lowercase()]?.let { set ->
                    set.firstOrNull { it > 0 }?.let { b -> co.put("branch", b) }
                    if (set.size > 1 || 0L in set) co.put("branches", JSONArray(set.toList()))
                }
                arr.put(co)
            }
            val shared = ShopPaths.canon(arr)
            add(Entry("categories", "all", sha1(shared)) { shared })
        }

        /**
         * A failed settings read omits the entry, the same as having no settings file.
         */
        val s = try { sharedSettings() } catch (e: Exception) { null }
        if (s != null) {
            val shared = ShopPaths.canon(s)
            add(Entry("settings", "shop", sha1(shared)) { shared })
        }

        val auth = AuthManager.sharedEntries()
        if (auth.isNotEmpty()) {
            val shared = ShopPaths.canon(JSONObject(auth as Map<*, *>))
            add(Entry("auth", "shop", sha1(shared)) { shared })
        }

        for (d in PHOTO_DIRS) {
            val fd = File(dir, d)
            fd.listFiles()?.sortedBy { it.name }?.forEach { f -> add(fileEntry(f, "$d/${f.name}")) }
        }
        for (n in SINGLE_FILES) add(fileEntry(File(dir, n), n))
        return out
    }

    /**
     * The tag is "length:lastModified" rather than a content hash, so a 2048-byte file touched
     * again is resent with a new tag. The payload is {"b64": base64 bytes}.
     */
    private fun fileEntry(f: File, key: String): Entry? {
        if (!f.isFile || f.length() !in 1..MAX_FILE) return null
        val tag = "${f.length()}:${f.lastModified()}"
        return Entry("file", key, tag) {
            JSONObject().put("b64", Base64.getEncoder().encodeToString(f.readBytes())).toString()
        }
    }

    private fun loadState(): Properties {
        val p = Properties()
        // A missing or unreadable state file gives an empty map, which makes every current entry
        // count as unsent.
        try { if (stateFile.isFile) stateFile.inputStream().use { p.load(it) } } catch (e: Exception) {}
        return p
    }
    private fun saveState(p: Properties) {
        try {
            // The state is written to a temp file and moved over the old one, so a reader never
            // sees it half-written.
            dir.mkdirs(); val tmp = File(dir, stateFile.name + ".tmp")
            tmp.outputStream().use { p.store(it, "GPOS shop files sent to the other computers") }
            Files.move(tmp.toPath(), stateFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
        } catch (e: Exception) { e.printStackTrace() }
    }

    /**
     * After this, the next changes() resends every current entry and reports no deletions.
     */
    override fun resetState() { stateFile.delete() }

    /**
     * Nothing is marked sent here; acknowledge() does that. Size is the total payload length in
     * characters, and the entry that crosses maxBytes is still included. With maxBytes 1000 and
     * two 600-character payloads, both are returned and the deletion pass is skipped.
     */
    override fun changes(maxBytes: Int): List<SyncRecord> {
        val cur = current(); val sent = loadState()
        val out = ArrayList<SyncRecord>()
        var size = 0
        for ((k, e) in cur) {
            if (sent.getProperty(k) == e.hash) continue
            // A payload that fails to load is skipped and stays unsent.
            val d = try { e.load() } catch (ex: Exception) { null } ?: continue
            out.add(SyncRecord(e.kind, e.key, d, tag = e.hash)); size += d.length
            if (size >= maxBytes) return out
        }
        val bad = LISTS.keys.filter { t -> synchronized(listLock(t)) { unparsable(File(dir, LISTS.getValue(t))) } }.toSet()
        for (k in sent.stringPropertyNames()) {
            if (k in cur || k.substringBefore('|') in bad) continue
            // The split is at the first '|' only, so "file|logo/a.png" gives type "file" and key
            // "logo/a.png".
            val parts = k.split('|', limit = 2)
            val type = parts[0]
            val key = parts.getOrElse(1) { "" }
            out.add(SyncRecord(type, key, null))
        }
        return out
    }

    /**
     * Call this only after delivery succeeds; until then changes() keeps returning the same
     * records.
     */
    override fun acknowledge(sent: List<SyncRecord>) {
        if (sent.isEmpty()) return
        val p = loadState()
        for (r in sent) if (r.d == null) p.remove("${r.t}|${r.k}") else p.setProperty("${r.t}|${r.k}", r.tag)
        saveState(p)
    }

    /**
     * Keys must name a single file or "photoFolder/name". The normalized path must sit directly
     * inside that folder, so "logo/../x" and "logo/a/b" give null.
     */
    private fun fileTarget(key: String): File? {
        if (key in SINGLE_FILES) return File(dir, key)
        val parts = key.split('/', limit = 2)
        if (parts.size != 2 || parts[0] !in PHOTO_DIRS || parts[1].isEmpty()) return null
        return try {
            val base = File(dir, parts[0]).absoluteFile.toPath().normalize()
            val t = base.resolve(parts[1]).normalize()
            if (t.parent == base) t.toFile() else null
        } catch (e: Exception) { null }
    }

    /**
     * The array is written to a .tmp sibling with an indent of 2, then moved over the target.
     */
    private fun writeArray(target: File, arr: JSONArray) {
        val tmp = File(target.parentFile, target.name + ".tmp")
        tmp.writeText(arr.toString(2), Charsets.UTF_8)
        Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }

    override fun apply(records: List<SyncRecord>): Set<String> {
        if (records.isEmpty()) return emptySet()
        dir.mkdirs()
        val touched = LinkedHashSet<String>()
        // Each kind has its own try, so one failing kind leaves the others applied and is left out
        // of the result.
        for ((kind, recs) in records.groupBy { it.t }) {
            try {
                when (kind) {
                    in LISTS -> synchronized(listLock(kind)) {
                        val target = File(dir, LISTS.getValue(kind))
                        val byId = LinkedHashMap<Long, JSONObject>()
                        check(!unparsable(target)) { target.name }
                        val arr = readArray(target)
                        // Existing order is kept, non-object elements are dropped on rewrite, and
                        // new ids are appended at the end.
                        for (i in 0 until arr.length()) { val o = arr.optJSONObject(i) ?: continue; val id = o.optLong("id"); byId[if (id > 0) id else -1L - i] = o }
                        for (r in recs) {
                            val id = r.k.toLongOrNull() ?: continue
                            // A null payload removes the id; otherwise the record replaces or
                            // inserts the id in local form. Keys that are not numeric are ignored.
                            if (r.d == null) byId.remove(id) else byId[id] = local(JSONObject(r.d)) as JSONObject
                        }
                        val out = JSONArray(); for (o in byId.values) out.put(o)
                        writeArray(target, out)
                    }
                    "categories" -> recs.lastOrNull()?.d?.let { d ->
                        val a = JSONArray(d)
                        val objs = (0 until a.length()).mapNotNull { a.optJSONObject(it) }
                        val names = objs.map { it.optString("name") }
                        val ar = objs.associate { it.optString("name").lowercase() to it.optString("ar") }
                        val owners = objs.mapNotNull { o ->
                            val set = LinkedHashSet<Long>()
                            o.optJSONArray("branches")?.let { arr -> for (j in 0 until arr.length()) arr.optLong(j, -1).takeIf { it >= 0 }?.let { b -> set.add(b) } }
                            if (o.optLong("branch", 0) > 0) set.add(o.optLong("branch"))
                            if (set.isEmpty()) null else o.optString("name").lowercase() to set.toSet()
                        }.toMap()
                        CategoryStore.saveWithOwners(names, ar, owners)
                    }
                    "settings" -> recs.lastOrNull()?.d?.let { d ->
                        val inc = JSONObject(d)
                        val f = settingsFile()
                        val p = Properties().apply { if (f.isFile) f.inputStream().use { load(it) } }
                        for (k in inc.keys()) {
                            if (k in DEVICE_SETTINGS) continue
                            p.setProperty(k, ShopPaths.toLocal(inc.optString(k), dir))
                        }
                        val tmp = File(dir, f.name + ".tmp")
                        FileOutputStream(tmp).use { p.store(it, "SouqPulse POS Settings") }
                        Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING)
                    }
                    "auth" -> recs.lastOrNull()?.d?.let { d ->
                        val inc = JSONObject(d)
                        AuthManager.applySharedEntries(inc.keys().asSequence().associateWith { k -> inc.optString(k) })
                    }
                    "file" -> for (r in recs) {
                        val target = fileTarget(r.k) ?: continue
                        if (r.d == null) { target.delete(); continue }
                        target.parentFile?.mkdirs()
                        val bytes = java.util.Base64.getDecoder().decode(JSONObject(r.d).optString("b64"))
                        target.writeBytes(bytes)
                    }
                    else -> continue
                }
                touched.add(kind)
            } catch (e: Exception) { e.printStackTrace() }
        }

        // Hashes are recomputed from disk after writing, so the stored hash reflects the merged
        // local result, not the sender's tag. This keeps the next changes() from echoing the
        // records back.
        val cur = current(); val sent = loadState()
        for (r in records) {
            val k = "${r.t}|${r.k}"
            if (r.t in setOf("categories", "settings", "auth")) {
                // If categories, settings or auth produce no current entry, their state is left as
                // it was.
                cur[k]?.let { sent.setProperty(k, it.hash) }
            } else if (r.d == null) sent.remove(k) else cur[k]?.let { sent.setProperty(k, it.hash) }
        }
        saveState(sent)
        // Returns the kinds whose write finished without an exception.
        return touched
    }
}
