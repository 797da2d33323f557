/*
 * Stand-in for the shop's web panel, for running the program on this machine. The real panel
 * cannot be had, so this small server speaks the same envelope (POST <address>?action=<name>,
 * JSON body with store_uid, X-Api-Key) on 127.0.0.1 and keeps what it is sent in SQLite, per shop
 * (store_uid), table and key, answering from that alone:
 *  - sync_store, sync_products, sync_transaction, sync_tx_reconcile, sync_dues, sync_offers,
 *    sync_rent, sync_service_jobs, sync_suppliers, sync_branch_transfers: kept;
 *  - shop_sync: each shop gets its own LanHubStore (the LAN hub's store, same ops); a computer
 *    without a device token (the shop's first computer never gets one) is told apart by its name;
 *  - support_send is kept as a message; support_ask has no assistant behind it, says so and offers
 *    to send the question;
 *  - attendance_push keeps the punches; barcode_lookup looks in the products it holds;
 *  - account_login / account_quick_join are a plain sign-in stand-in: an account is known only
 *    for a shop it holds (sent by sync_store); branches sign in against their held password hash;
 *  - read_bill: no bill reader can be had, so it answers that it cannot read the bill;
 *  - subscription: this is no licence server, so it always answers that there is no valid
 *    subscription; pay is a billing stand-in: it lists renewal choices, gives a checkout page
 *    that takes no payment and keeps payment proofs awaiting review, and never renews anything;
 *  - remote_changes, phone_devices, shop_network: answered from what it holds (the shop network's
 *    worker directory from <data folder>/workers.json, photos by file name); remote_changes_ack
 *    drops the acknowledged changes. A change reaches the feed as the phone companion or the web
 *    would send it: the public order_page (no key; POST of {name, phone, note, items[{barcode, qty}]},
 *    priced from the products the shop sent) files a web_order, and a JSON file {kind, ref, payload}
 *    dropped into <data folder>/inbox/<store_uid>/ is taken into the feed at the next remote_changes.
 * Start: PanelStandInKt <port> <data folder> [key]; the key defaults to DEFAULT_KEY.
 */
package com.velrovel.souqpulse.stubs

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import androidx.sqlite.execSQL
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.velrovel.souqpulse.utils.LanHubStore
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.Executors
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import org.json.JSONArray
import org.json.JSONObject

const val DEFAULT_KEY = "panel-stand-in-key"

class PanelStandIn(port: Int, private val dataDir: File, private val key: String = DEFAULT_KEY) : AutoCloseable {

    private val lock = Any()
    private val db: SQLiteConnection
    private val hubs = HashMap<String, LanHubStore>()
    private val http: HttpServer

    /** The bound port; a requested port of 0 gives a free one. */
    val port: Int get() = http.address.port

    init {
        dataDir.mkdirs()
        db = BundledSQLiteDriver().open(File(dataDir, "panel.db").absolutePath)
        db.execSQL("PRAGMA journal_mode=WAL")
        db.execSQL("CREATE TABLE IF NOT EXISTS records (shop TEXT NOT NULL, tbl TEXT NOT NULL, rkey TEXT NOT NULL, data TEXT NOT NULL, at INTEGER NOT NULL, PRIMARY KEY (shop, tbl, rkey))")
        http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        http.executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "panel-stand-in").apply { isDaemon = true } }
        http.createContext("/") { ex ->
            try {
                serve(ex)
            } catch (t: Throwable) {
                try { reply(ex, 500, error(t.message ?: t.toString())) } catch (_: Throwable) {}
            }
        }
        http.start()
    }

    override fun close() {
        http.stop(0)
        synchronized(lock) {
            hubs.values.forEach { it.close() }
            hubs.clear()
            runCatching { db.close() }
        }
    }

    // ── HTTP ─────────────────────────────────────────────────────────────────

    private fun reply(ex: HttpExchange, code: Int, body: JSONObject) {
        val data = body.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, data.size.toLong())
        ex.responseBody.use { it.write(data) }
    }

    private fun ok() = JSONObject().put("status", "success")
    private fun error(message: String, code: String = "") =
        JSONObject().put("status", "error").put("message", message).apply { if (code.isNotEmpty()) put("error", code) }

    private fun serve(ex: HttpExchange) {
        val action = (ex.requestURI.rawQuery ?: "").split('&')
            .firstOrNull { it.startsWith("action=") }?.substringAfter('=').orEmpty()
        if (ex.requestMethod == "GET" && ex.requestURI.path == "/checkout") {
            val page = "<html><body><h3>Panel stand-in</h3><p>No payment can be taken here.</p></body></html>".toByteArray(Charsets.UTF_8)
            ex.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
            ex.sendResponseHeaders(200, page.size.toLong())
            return ex.responseBody.use { it.write(page) }
        }
        if (ex.requestMethod != "POST") return reply(ex, 405, error("POST only"))
        if (action == "order_page") {
            val shop = java.net.URLDecoder.decode((ex.requestURI.rawQuery ?: "").split('&')
                .firstOrNull { it.startsWith("shop=") }?.substringAfter('=').orEmpty(), Charsets.UTF_8)
            val order = runCatching { JSONObject(ex.requestBody.use { String(it.readBytes(), Charsets.UTF_8) }) }.getOrNull()
                ?: return reply(ex, 400, error("The body is not JSON."))
            val (code, answer) = synchronized(lock) { orderPage(shop, order) }
            return reply(ex, code, answer)
        }
        val given = ex.requestHeaders.getFirst("X-Api-Key") ?: ""
        if (!MessageDigest.isEqual(given.toByteArray(Charsets.UTF_8), key.toByteArray(Charsets.UTF_8))) {
            return reply(ex, 401, error("Wrong panel key.", "bad_key"))
        }
        val body = ex.requestBody.use { String(it.readBytes(), Charsets.UTF_8) }
        val json = runCatching { JSONObject(body) }.getOrNull() ?: return reply(ex, 400, error("The body is not JSON."))
        val uid = json.optString("store_uid").trim()
        if (uid.isEmpty() && !action.startsWith("account_")) return reply(ex, 400, error("store_uid is missing."))
        val token = ex.requestHeaders.getFirst("X-Device-Token").orEmpty()
        val (code, answer) = synchronized(lock) { handle(action, uid, token, json) }
        reply(ex, code, answer)
    }

    // ── Store ────────────────────────────────────────────────────────────────

    private fun put(shop: String, tbl: String, key: String, data: String) =
        db.prepare("INSERT INTO records (shop, tbl, rkey, data, at) VALUES (?,?,?,?,?) ON CONFLICT(shop, tbl, rkey) DO UPDATE SET data = excluded.data, at = excluded.at").use {
            it.bindText(1, shop); it.bindText(2, tbl); it.bindText(3, key); it.bindText(4, data)
            it.bindLong(5, System.currentTimeMillis()); it.step()
        }

    private fun get(shop: String, tbl: String, key: String): String? =
        db.prepare("SELECT data FROM records WHERE shop = ? AND tbl = ? AND rkey = ?").use {
            it.bindText(1, shop); it.bindText(2, tbl); it.bindText(3, key)
            if (it.step()) it.getText(0) else null
        }

    /** (shop, key, data) rows of [tbl], all shops when [shop] is null. */
    private fun rows(shop: String?, tbl: String): List<Triple<String, String, String>> =
        db.prepare("SELECT shop, rkey, data FROM records WHERE tbl = ?" + (if (shop != null) " AND shop = ?" else "") + " ORDER BY at").use {
            it.bindText(1, tbl)
            if (shop != null) it.bindText(2, shop)
            val out = ArrayList<Triple<String, String, String>>()
            while (it.step()) out.add(Triple(it.getText(0), it.getText(1), it.getText(2)))
            out
        }

    private fun remove(shop: String, tbl: String, key: String? = null) =
        db.prepare("DELETE FROM records WHERE shop = ? AND tbl = ?" + (if (key != null) " AND rkey = ?" else "")).use {
            it.bindText(1, shop); it.bindText(2, tbl)
            if (key != null) it.bindText(3, key)
            it.step()
        }

    private fun <T> transaction(block: () -> T): T {
        db.execSQL("BEGIN")
        try {
            return block().also { db.execSQL("COMMIT") }
        } catch (e: Exception) {
            runCatching { db.execSQL("ROLLBACK") }
            throw e
        }
    }

    /** The key of an element of a pushed list: its id, number or barcode, else its place. */
    private fun keyOf(o: Any?, index: Int): String = (o as? JSONObject)?.let { e ->
        listOf("id", "number", "barcode").firstNotNullOfOrNull { k -> e.opt(k)?.takeIf { it != JSONObject.NULL }?.toString() }
    } ?: index.toString()

    /**
     * Keeps a full snapshot: each list field replaces table "<action>.<field>" keyed per element,
     * every other field goes into table <action> under its own name.
     */
    private fun keepSnapshot(uid: String, action: String, body: JSONObject) = transaction {
        for (field in body.keySet()) {
            if (field == "store_uid" || field == "app_version") continue
            val v = body.get(field)
            if (v is JSONArray) {
                remove(uid, "$action.$field")
                for (i in 0 until v.length()) put(uid, "$action.$field", keyOf(v.opt(i), i), v.opt(i).toString())
            } else {
                put(uid, action, field, v.toString())
            }
        }
    }

    private fun hub(uid: String): LanHubStore = hubs.getOrPut(uid) {
        val name = uid.replace(Regex("[^A-Za-z0-9_-]"), "_").take(60) + "-" +
            MessageDigest.getInstance("SHA-256").digest(uid.toByteArray(Charsets.UTF_8)).take(4).joinToString("") { "%02x".format(it) }
        LanHubStore(File(File(dataDir, "shop_sync"), "$name.db"), uid)
    }

    // ── Actions ──────────────────────────────────────────────────────────────

    private fun handle(action: String, uid: String, token: String, body: JSONObject): Pair<Int, JSONObject> = when (action) {
        "sync_store", "sync_dues", "sync_offers", "sync_rent", "sync_service_jobs", "sync_suppliers", "sync_branch_transfers" -> {
            keepSnapshot(uid, action, body)
            200 to ok()
        }
        "sync_products" -> {
            val products = body.optJSONArray("products") ?: JSONArray()
            transaction {
                if (body.optBoolean("full_catalog")) remove(uid, "products")
                for (i in 0 until products.length()) {
                    val p = products.optJSONObject(i) ?: continue
                    if (p.optString("barcode").isNotBlank()) put(uid, "products", p.optString("barcode"), p.toString())
                }
            }
            200 to ok().put("count", products.length())
        }
        "sync_transaction" -> {
            val tx = body.optJSONObject("transaction")
            if (tx == null || !tx.has("id")) 400 to error("The sale is missing.")
            else {
                put(uid, "transactions", tx.get("id").toString(), tx.toString())
                200 to ok()
            }
        }
        "sync_tx_reconcile" -> {
            val ids = body.optJSONArray("ids") ?: JSONArray()
            val here = (0 until ids.length()).map { ids.opt(it).toString() }.toSet()
            val held = rows(uid, "transactions").map { it.second }.toSet()
            var deleted = 0
            if (body.optBoolean("delete")) transaction {
                for (k in held - here) { remove(uid, "transactions", k); deleted++ }
            }
            200 to ok().put("missing", JSONArray((here - held).mapNotNull { it.toLongOrNull() }.sorted())).put("deleted", deleted)
        }
        "shop_sync" -> {
            // The shop's first computer has no device token; its name tells it apart.
            val device = token.ifBlank { "no-token|" + body.optString("device") }
            hub(uid).handle(uid, device, body.optString("op"), body)
        }
        "support_send" -> {
            val question = body.optString("question").trim()
            if (question.isEmpty()) 400 to error("The message is empty.")
            else {
                put(uid, "support_messages", System.nanoTime().toString(), JSONObject().put("lang", body.optString("lang"))
                    .put("question", question).put("contact", body.optString("contact")).put("at", System.currentTimeMillis()).toString())
                200 to ok().put("message", "Your message was kept.")
            }
        }
        "support_ask" -> 200 to ok().put("answer", when (body.optString("lang")) {
            "ar" -> "لا يوجد مساعد يجيب هنا. أرسل سؤالك إلى الدعم."
            "bn" -> "এখানে উত্তর দেওয়ার কোনো সহকারী নেই। আপনার প্রশ্ন সাপোর্টে পাঠান।"
            else -> "No assistant can answer here. Send your question to support instead."
        }).put("sure", false).put("telegram", true).put("message", "")
        "attendance_push" -> {
            val punches = body.optJSONArray("punches") ?: JSONArray()
            transaction {
                for (i in 0 until punches.length()) {
                    val p = punches.optJSONObject(i) ?: continue
                    put(uid, "attendance", p.optString("emp_no") + "|" + p.optString("time") + "|" + p.optString("device"), p.toString())
                }
                for (f in listOf("shift", "own_hours", "staff", "machines")) body.opt(f)?.let { put(uid, "attendance_setup", f, it.toString()) }
            }
            200 to ok().put("count", punches.length())
        }
        "barcode_lookup" -> {
            val code = body.optString("barcode").trim()
            val p = get(uid, "products", code)?.let { JSONObject(it) }
                ?: rows(null, "products").firstOrNull { it.second == code }?.let { JSONObject(it.third) }
            if (p == null) 200 to ok().put("found", false)
            else 200 to ok().put("found", true).put("name", p.optString("nameEn")).put("nameAr", p.optString("nameAr"))
                .put("category", p.optString("category"))
        }
        "account_login" -> signIn(body)
        "account_quick_join" -> quickJoin(body)
        "read_bill" -> 501 to error("Bills cannot be read here: no bill reader is available.")
        "subscription" -> 402 to error("No valid subscription.")
        "pay" -> pay(uid, body)
        "remote_changes" -> {
            takeInbox(uid)
            200 to ok().put("changes", JSONArray(rows(uid, "remote_changes").map { JSONObject(it.third) }))
        }
        "remote_changes_ack" -> {
            val ids = body.optJSONArray("ids") ?: JSONArray()
            transaction { for (i in 0 until ids.length()) remove(uid, "remote_changes", ids.opt(i).toString()) }
            200 to ok()
        }
        "phone_devices" -> 200 to ok().put("devices", JSONArray(rows(uid, "phone_devices").map { JSONObject(it.third) }))
        "shop_network" -> shopNetwork(uid, body)
        else -> 400 to error("Unknown action: $action")
    }

    // ── Change feed ──────────────────────────────────────────────────────────

    /** Puts a change into the shop's feed under its next id; a blank ref becomes "<kind>-<id>". */
    private fun addChange(uid: String, kind: String, ref: String, payload: Any): Long {
        val id = (get(uid, "remote_changes_seq", "last")?.toLongOrNull() ?: 0L) + 1
        put(uid, "remote_changes_seq", "last", id.toString())
        put(uid, "remote_changes", id.toString(), JSONObject().put("id", id).put("kind", kind)
            .put("ref", ref.ifBlank { "$kind-$id" }).put("payload", payload).toString())
        return id
    }

    /** Takes the change files dropped into <data folder>/inbox/<uid>/, oldest name first; unreadable ones become .bad. */
    private fun takeInbox(uid: String) {
        val files = File(File(dataDir, "inbox"), uid).listFiles { f -> f.isFile && f.name.endsWith(".json") }.orEmpty()
        for (f in files.sortedBy { it.name }) {
            val o = runCatching { JSONObject(f.readText(Charsets.UTF_8)) }.getOrNull()
            if (o == null || o.optString("kind").isBlank()) { f.renameTo(File(f.path + ".bad")); continue }
            addChange(uid, o.optString("kind"), o.optString("ref"), o.opt("payload") ?: JSONObject())
            f.delete()
        }
    }

    /** The public order page's order: each line priced from the shop's held products; files a web_order change. */
    private fun orderPage(shop: String, order: JSONObject): Pair<Int, JSONObject> {
        val lines = order.optJSONArray("items") ?: JSONArray()
        val items = JSONArray()
        var total = 0.0
        for (i in 0 until lines.length()) {
            val l = lines.optJSONObject(i) ?: continue
            val p = get(shop, "products", l.optString("barcode"))?.let { JSONObject(it) } ?: return 404 to error("No such item: " + l.optString("barcode"))
            val qty = l.optInt("qty", 1).coerceAtLeast(1)
            items.put(JSONObject().put("barcode", p.optString("barcode")).put("name", p.optString("nameEn")).put("qty", qty).put("price", p.optDouble("price", 0.0)))
            total += qty * p.optDouble("price", 0.0)
        }
        if (items.length() == 0 || order.optString("phone").isBlank()) return 400 to error("The order needs items and a phone number.")
        val id = addChange(shop, "web_order", "", JSONObject().put("items", items).put("name", order.optString("name"))
            .put("phone", order.optString("phone")).put("note", order.optString("note")).put("total", Math.round(total * 1000) / 1000.0)
            .put("timestamp", java.time.LocalDateTime.now().withNano(0).toString().replace('T', ' ')))
        return 200 to ok().put("message", "Your order was sent to the shop.").put("order", "web_order-$id")
    }

    // ── Renewal payment ──────────────────────────────────────────────────────

    /** The price list offered for renewal: key, months, amount in OMR. */
    private val choices = listOf(Triple("m1", 1, 10.0), Triple("m6", 6, 55.0), Triple("m12", 12, 100.0))

    /**
     * Billing stand-in: lists the choices and one transfer method, gives a checkout page that takes
     * no payment, and keeps payment proofs as awaiting review. Nothing here renews a subscription.
     */
    private fun pay(uid: String, body: JSONObject): Pair<Int, JSONObject> = when (body.optString("op")) {
        "options" -> 200 to ok().put("plan", "").put("sub_end", "").put("days_left", JSONObject.NULL).put("currency", "OMR")
            .put("paypal", true).put("support", "")
            .put("choices", JSONArray(choices.map { (k, months, omr) ->
                JSONObject().put("key", k).put("label", "$months month" + if (months > 1) "s" else "").put("months", months)
                    .put("omr", omr).put("paypal_amount", "%.2f".format(java.util.Locale.ROOT, omr * 2.6))
            }))
            .put("methods", JSONArray().put(JSONObject().put("key", "bank").put("name", "Bank transfer").put("name_ar", "تحويل بنكي")
                .put("name_bn", "ব্যাংক ট্রান্সফার").put("number", "").put("holder", "").put("details", "").put("link", "").put("qr", "")))
            .put("proofs", JSONArray(rows(uid, "pay_proofs").reversed().map { JSONObject(it.third).apply { remove("image") } }))
        "paypal" -> choices.firstOrNull { it.first == body.optString("choice") }
            ?.let { 200 to ok().put("url", "http://127.0.0.1:$port/checkout?choice=${it.first}") }
            ?: (404 to error("No such renewal choice."))
        "proof" -> {
            val choice = choices.firstOrNull { it.first == body.optString("choice") }
            if (choice == null || body.optString("method").isBlank() || body.optString("image").isBlank()) 400 to error("The proof is incomplete.")
            else {
                put(uid, "pay_proofs", System.nanoTime().toString(), JSONObject().put("method", body.optString("method"))
                    .put("amount", "%.3f OMR".format(java.util.Locale.ROOT, choice.third)).put("choice", choice.first)
                    .put("reference", body.optString("reference")).put("status", "pending").put("reason", "")
                    .put("at", java.time.LocalDateTime.now().withNano(0).toString().replace('T', ' '))
                    .put("image", body.optString("image")).toString())
                200 to ok().put("message", "Payment proof received. It awaits review.")
            }
        }
        else -> 402 to error("No payment can be taken here.")
    }

    // ── Accounts ─────────────────────────────────────────────────────────────

    /** The store record a shop sent by sync_store, or null when this panel does not hold the shop. */
    private fun heldStore(uid: String): JSONObject? = get(uid, "sync_store", "store")?.let { JSONObject(it) }

    private fun passwordMatches(password: String, stored: String): Boolean = runCatching {
        if (password.isEmpty() || stored.isBlank()) return false
        if (!stored.startsWith("pbkdf2$")) {
            val sha = MessageDigest.getInstance("SHA-256").digest(password.toByteArray()).joinToString("") { "%02x".format(it) }
            return MessageDigest.isEqual(sha.toByteArray(), stored.lowercase().toByteArray())
        }
        val (_, iterations, salt, hash) = stored.split('$')
        val want = hash.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        val got = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(password.toCharArray(), salt.chunked(2).map { it.toInt(16).toByte() }.toByteArray(), iterations.toInt(), want.size * 8)).encoded
        MessageDigest.isEqual(got, want)
    }.getOrDefault(false)

    private fun signIn(body: JSONObject): Pair<Int, JSONObject> {
        val email = body.optString("email").trim().lowercase()
        val store = heldStore(body.optString("store_uid"))
        if (email.isNotEmpty() && store != null && store.optString("email").trim().equals(email, true)) {
            return 200 to ok().put("role", "owner").put("id", 0).put("name", store.optString("name"))
                .put("shop_name", store.optString("name"))
        }
        for ((_, _, data) in rows(null, "sync_store").filter { it.second == "store" }) {
            val shop = JSONObject(data)
            val branches = shop.optJSONArray("branches") ?: continue
            for (i in 0 until branches.length()) {
                val b = branches.optJSONObject(i) ?: continue
                if (email.isNotEmpty() && b.optString("email").trim().equals(email, true) &&
                    passwordMatches(body.optString("password"), b.optString("passwordHash"))) {
                    return 200 to ok().put("role", "branch").put("id", b.optLong("id")).put("name", b.optString("name"))
                        .put("shop_name", shop.optString("name")).put("branch", b)
                }
            }
        }
        return 401 to error("No account with this e-mail and password on this panel.")
    }

    private fun quickJoin(body: JSONObject): Pair<Int, JSONObject> {
        val uid = body.optString("store_uid")
        val email = body.optString("email").trim().lowercase()
        val store = heldStore(uid)
        if (email.isEmpty() || store == null || !store.optString("email").trim().equals(email, true)) {
            return 404 to error("This panel holds no shop with this e-mail.")
        }
        val token = ByteArray(24).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        put(uid, "devices", token, JSONObject().put("device", body.optString("device")).put("at", System.currentTimeMillis()).toString())
        val shop = JSONObject().put("name", store.optString("name")).put("email", store.optString("email"))
            .put("phone", store.optString("phone")).put("address", store.optString("address"))
            .put("cr_number", store.optString("crNumber"))
        return 200 to ok().put("device_token", token).put("shop", shop)
    }

    // ── Shop network ─────────────────────────────────────────────────────────

    private fun listing(uid: String): JSONObject =
        get(uid, "network", "settings")?.let { JSONObject(it) } ?: JSONObject().put("on", false).put("area", "").put("phone", "")

    private fun shopOf(uid: String): JSONObject = listing(uid).let { s ->
        JSONObject().put("uid", uid).put("name", heldStore(uid)?.optString("name") ?: uid)
            .put("area", s.optString("area")).put("phone", s.optString("phone"))
    }

    /** The panel's worker directory: <data folder>/workers.json, {categories: [{key, name}], workers: [{id, name, ...}]}. */
    private val directory: JSONObject
        get() = File(dataDir, "workers.json").takeIf { it.isFile }?.let { JSONObject(it.readText()) } ?: JSONObject()
    private val workers: List<JSONObject>
        get() = directory.optJSONArray("workers")?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } }.orEmpty()

    /** A worker's photo file (its "photo" names a file in the data folder), or null when there is none. */
    private fun photoOf(w: JSONObject): File? = w.optString("photo").takeIf { it.isNotBlank() }?.let { File(dataDir, it) }?.takeIf { it.isFile }

    private fun shopNetwork(uid: String, body: JSONObject): Pair<Int, JSONObject> {
        val messages = rows(null, "network_messages").map { JSONObject(it.third) }
            .filter { it.optString("from") == uid || it.optString("to") == uid }
        val q = body.optString("q").trim()
        return when (body.optString("op")) {
            "settings" -> 200 to ok().apply { listing(uid).let { s -> s.keySet().forEach { k -> put(k, s.get(k)) } } }
            "save" -> {
                val s = JSONObject().put("on", body.optBoolean("on")).put("area", body.optString("area")).put("phone", body.optString("phone"))
                put(uid, "network", "settings", s.toString())
                200 to ok().put("on", s.getBoolean("on")).put("area", s.getString("area")).put("phone", s.getString("phone")).put("message", "Saved")
            }
            "shops", "search" -> {
                val listed = rows(null, "network").filter { it.second == "settings" && it.first != uid && JSONObject(it.third).optBoolean("on") }.map { it.first }
                val found = listed.mapNotNull { shop ->
                    val o = shopOf(shop)
                    if (body.optString("op") == "shops") o.takeIf { q.isEmpty() || "${o.optString("name")} ${o.optString("area")}".contains(q, true) }
                    else rows(shop, "products").map { JSONObject(it.third) }
                        .filter { q.isNotEmpty() && (it.optString("nameEn").contains(q, true) || it.optString("nameAr").contains(q, true) || it.optString("barcode") == q) && it.optInt("stockQuantity") > 0 }
                        .takeIf { it.isNotEmpty() }?.let { o.put("items", JSONArray(it.map { p -> p.optString("nameEn") })) }
                }
                200 to ok().put("shops", JSONArray(found))
            }
            "unread" -> {
                val unread = messages.filter { it.optString("to") == uid && !it.optBoolean("read") }
                200 to ok().put("messages", unread.size).put("chats", unread.map { it.optString("from") }.toSet().size)
            }
            "chats" -> {
                val chats = messages.groupBy { if (it.optString("from") == uid) it.optString("to") else it.optString("from") }
                    .map { (other, list) ->
                        JSONObject().put("shop", shopOf(other)).put("messages", JSONArray(list))
                            .put("unread", list.count { it.optString("to") == uid && !it.optBoolean("read") })
                    }
                transaction {
                    for ((s, k, d) in rows(null, "network_messages")) {
                        val m = JSONObject(d)
                        if (m.optString("to") == uid && !m.optBoolean("read")) put(s, "network_messages", k, m.put("read", true).toString())
                    }
                }
                200 to ok().put("chats", JSONArray(chats))
            }
            "send" -> {
                val to = body.optString("to").trim()
                if (to.isEmpty() || heldStore(to) == null || body.optString("body").isBlank()) 404 to error("No such shop, or the message is empty.")
                else {
                    val id = System.currentTimeMillis() * 1000 + (System.nanoTime() % 1000)
                    val m = JSONObject().put("id", id).put("from", uid).put("to", to).put("body", body.optString("body"))
                        .put("item", body.optString("item")).put("sender", body.optString("sender"))
                        .put("at", java.time.LocalDateTime.now().withNano(0).toString().replace('T', ' '))
                    put(uid, "network_messages", id.toString(), m.toString())
                    200 to ok().put("message", m)
                }
            }
            "workers" -> 200 to ok().put("categories", directory.optJSONArray("categories") ?: JSONArray())
                .put("workers", JSONArray(workers.map { w -> JSONObject(w.toString()).put("photo", photoOf(w) != null) }))
            "worker_photo" -> 200 to ok().put("image", workers.firstOrNull { it.optLong("id") == body.optLong("id") }
                ?.let(::photoOf)?.let { Base64.getEncoder().encodeToString(it.readBytes()) }.orEmpty())
            else -> 400 to error("Unknown op")
        }
    }
}

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: 8787
    val dir = File(args.getOrNull(1) ?: "panel-data")
    val key = args.getOrNull(2)?.takeIf { it.isNotBlank() } ?: DEFAULT_KEY
    val server = PanelStandIn(port, dir, key)
    println("Panel stand-in on http://127.0.0.1:${server.port}/ (data in ${dir.absolutePath}, key $key)")
    Runtime.getRuntime().addShutdownHook(Thread { server.close() })
    Thread.currentThread().join()
}
