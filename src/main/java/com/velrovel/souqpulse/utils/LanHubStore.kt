/*
 * Answers a small JSON sync protocol for one shop's records. `handle` takes the lock, checks the
 * shop id and token, then dispatches to status, seed, join, pull or push. Seed starts a new
 * generation: it wipes every record and device and registers the caller as slot 0. Join gives a
 * device the next slot in that generation. Push and pull work only for a device registered in the
 * current generation whose request names that generation, and pull pages through records by row
 * id.
 */
package com.velrovel.souqpulse.utils

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import androidx.sqlite.execSQL
import java.io.File
import java.security.MessageDigest
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sync hub store for one shop, kept in SQLite.
 *
 * Every pushed record is stored against the shop's "generation", which each seed
 * bumps. There is one row per table and key, so re-pushing the same change
 * replaces the old payload.
 *
 * Each stored record is stamped with the slot of the device that pushed it, and
 * a pull returns only what other devices wrote, never the caller's own records.
 */
class LanHubStore(file: File, private val shopUid: String) : AutoCloseable {

    /**
     * Guards the one connection; every public method and close take it, and the private helpers
     * assume it is already held.
     */
    private val lock = Any()
    private val conn: SQLiteConnection

    /**
     * Opens or creates the database; CREATE ... IF NOT EXISTS lets an existing file be reopened
     * with its data kept.
     */
    init {
        file.parentFile?.mkdirs()
        conn = BundledSQLiteDriver().open(file.absolutePath)
        conn.execSQL("PRAGMA journal_mode=WAL")
        conn.execSQL("PRAGMA synchronous=NORMAL")
        conn.execSQL("CREATE TABLE IF NOT EXISTS meta (k TEXT PRIMARY KEY, v TEXT NOT NULL)")
        // UNIQUE(tbl, rkey) forces push to delete and reinsert a row, so a changed record gets a
        // new, larger AUTOINCREMENT id and shows up again for pulls whose cursor is already past
        // the old id.
        conn.execSQL("CREATE TABLE IF NOT EXISTS sync_records (id INTEGER PRIMARY KEY AUTOINCREMENT, gen INTEGER NOT NULL, tbl TEXT NOT NULL, rkey TEXT NOT NULL, origin INTEGER NOT NULL, deleted INTEGER NOT NULL, data TEXT, updated_at TEXT NOT NULL, UNIQUE(tbl, rkey))")
        // Serves pull's filter on gen and its ordering by id.
        conn.execSQL("CREATE INDEX IF NOT EXISTS idx_pull ON sync_records (gen, id)")
        conn.execSQL("CREATE TABLE IF NOT EXISTS sync_devices (token_hash TEXT PRIMARY KEY, gen INTEGER NOT NULL, slot INTEGER NOT NULL, device TEXT NOT NULL, joined_at TEXT NOT NULL, last_seen_at TEXT NOT NULL)")
    }

    override fun close() {
        // Close failures are swallowed, so closing twice does not throw.
        synchronized(lock) { runCatching { conn.close() } }
    }

    /**
     * Tokens are kept only as lowercase SHA-256 hex of the lowercased token, so tokens differing
     * only in letter case map to the same device row.
     */
    private fun hash(token: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(token.lowercase(Locale.ROOT).toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    /**
     * Local wall-clock time to the second, with no zone, used for joined_at, last_seen_at and
     * updated_at.
     */
    private fun now(): String =
        LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))

    /**
     * Binds, then steps through every row, mapping each with row; use closes the statement even if
     * bind or row throws.
     */
    private fun <T> query(sql: String, bind: (SQLiteStatement) -> Unit = {}, row: (SQLiteStatement) -> T): List<T> {
        val out = ArrayList<T>()
        conn.prepare(sql).use { st ->
            bind(st)
            while (st.step()) out.add(row(st))
        }
        return out
    }

    /**
     * Steps once, which is enough for the INSERT, UPDATE and DELETE statements it is used for.
     */
    private fun exec(sql: String, bind: (SQLiteStatement) -> Unit = {}) {
        conn.prepare(sql).use { st ->
            bind(st)
            st.step()
        }
    }

    /**
     * Returns 0 before the first seed; status, join and the registration check treat 0 as
     * unseeded.
     */
    private fun gen(): Int =
        query("SELECT v FROM meta WHERE k='gen'", {}) { it.getText(0).toInt() }.firstOrNull() ?: 0

    /** Number of devices registered in the current generation. */
    fun deviceCount(): Int = synchronized(lock) {
        query("SELECT COUNT(*) FROM sync_devices WHERE gen = ?", { it.bindLong(1, gen().toLong()) }) {
            it.getLong(0).toInt()
        }.firstOrNull() ?: 0
    }

    /** Registered devices of the current generation as (name, last seen) pairs, ordered by slot. */
    fun devices(): List<Pair<String, String>> = synchronized(lock) {
        query("SELECT device, last_seen_at FROM sync_devices WHERE gen = ? ORDER BY slot",
            { it.bindLong(1, gen().toLong()) }) { it.getText(0) to it.getText(1) }
    }

    fun handle(uid: String, token: String, op: String, input: JSONObject): Pair<Int, JSONObject> =
        synchronized(lock) { handleLocked(uid, token, op, input) }

    @Suppress("LongMethod")
    private fun handleLocked(uid: String, token: String, op: String, input: JSONObject): Pair<Int, JSONObject> {
        if (uid != shopUid) return 403 to err("wrong_shop", "This main computer belongs to another shop.")
        // Tokens shorter than 16 characters are rejected before any lookup.
        if (token.length < 16) return 401 to err("no_device", "This computer has no number yet.")

        val g = gen()
        val th = hash(token)
        val dev = query("SELECT gen, slot, last_seen_at FROM sync_devices WHERE token_hash = ?",
            { it.bindText(1, th) }) { Triple(it.getLong(0).toInt(), it.getLong(1).toInt(), it.getText(2)) }.firstOrNull()

        // A device counts as joined only if its row carries the current generation and at least
        // one seed has happened.
        val joined = dev != null && dev.first == g && g > 0
        // Empty when the request has no device name; longer names are cut to 120 characters.
        val device = input.optString("device").take(120)

        when (op) {
            "status" -> {
                val counts = JSONObject()
                if (g > 0) {
                    query("SELECT tbl, COUNT(*) FROM sync_records WHERE gen = ? AND deleted = 0 GROUP BY tbl",
                        { it.bindLong(1, g.toLong()) }) { row -> row.getText(0) to row.getLong(1) }
                        .forEach { (t, c) -> counts.put(t, c) }
                }
                // Slot -1 tells the caller it is not registered in this generation.
                return 200 to ok().put("gen", g).put("slot", if (joined) dev!!.second else -1)
                    .put("counts", counts).put("legacy", 0)
            }
            "seed" -> {
                // For example, g = 3 gives newGen = 4; every record and every other device is
                // removed, so other devices must join again.
                val newGen = g + 1
                // The explicit transaction makes the wipe and re-registration all-or-nothing; any
                // failure rolls back and rethrows.
                conn.execSQL("BEGIN")
                try {
                    exec("INSERT INTO meta (k, v) VALUES ('gen', ?) ON CONFLICT(k) DO UPDATE SET v = excluded.v") {
                        it.bindText(1, newGen.toString())
                    }
                    conn.execSQL("DELETE FROM sync_records")
                    conn.execSQL("DELETE FROM sync_devices")
                    exec("INSERT INTO sync_devices (token_hash, gen, slot, device, joined_at, last_seen_at) VALUES (?,?,0,?,?,?)") {
                        it.bindText(1, th)
                        it.bindLong(2, newGen.toLong())
                        it.bindText(3, device)
                        it.bindText(4, now())
                        it.bindText(5, now())
                    }
                    conn.execSQL("COMMIT")
                } catch (e: Exception) {
                    runCatching { conn.execSQL("ROLLBACK") }
                    throw e
                }
                return 200 to ok().put("gen", newGen).put("slot", 0)
            }
            "join" -> {
                if (g <= 0) return 409 to err("not_seeded", "No computer has sent the shop data yet.")
                // A joined device keeps its slot unless it asks for fresh; with fresh it gets a
                // new slot, and records it pushed under the old slot then count as another
                // device's when it pulls.
                if (joined && !input.optBoolean("fresh")) {
                    return 200 to ok().put("gen", g).put("slot", dev!!.second)
                }
                // The next slot is the current maximum plus one, for example slots 0, 1 and 2 give
                // 3; after a seed, slot 0 always exists.
                val slot = (query("SELECT MAX(slot) FROM sync_devices WHERE gen = ?",
                    { it.bindLong(1, g.toLong()) }) { it.getLong(0).toInt() }.firstOrNull() ?: 0) + 1
                conn.execSQL("BEGIN")
                try {
                    // token_hash is the primary key, so any earlier row for this token, from any
                    // generation, must go before the insert.
                    exec("DELETE FROM sync_devices WHERE token_hash = ?") { it.bindText(1, th) }
                    exec("INSERT INTO sync_devices (token_hash, gen, slot, device, joined_at, last_seen_at) VALUES (?,?,?,?,?,?)") {
                        it.bindText(1, th)
                        it.bindLong(2, g.toLong())
                        it.bindLong(3, slot.toLong())
                        it.bindText(4, device)
                        it.bindText(5, now())
                        it.bindText(6, now())
                    }
                    conn.execSQL("COMMIT")
                } catch (e: Exception) {
                    runCatching { conn.execSQL("ROLLBACK") }
                    throw e
                }
                return 200 to ok().put("gen", g).put("slot", slot)
            }
            "pull", "push" -> { /* handled below, after the registration check */ }
            else -> return 400 to err("unknown_op", "Unknown op")
        }

        // pull and push both require a device registered in the current gen
        // whose request names that same gen.
        if (!joined || input.optInt("gen", -1) != g) {
            // This is also the answer for devices that never joined; the current gen is included
            // so the caller can seed or join again.
            return 409 to err("gen_changed", "The shop data was replaced from another computer.").put("gen", g)
        }
        val slot = dev!!.second
        // last_seen_at is refreshed on every accepted pull or push, outside the push transaction.
        exec("UPDATE sync_devices SET last_seen_at = ? WHERE token_hash = ?") {
            it.bindText(1, now()); it.bindText(2, th)
        }

        if (op == "push") {
            val recs = input.optJSONArray("records") ?: JSONArray()
            var count = 0
            conn.execSQL("BEGIN")
            try {
                for (i in 0 until recs.length()) {
                    val r = recs.optJSONObject(i) ?: continue
                    val t = r.optString("t")
                    val k = r.optString("k")
                    // Invalid entries are skipped silently. A table name must be 1 to 40
                    // characters of lowercase letters, digits, underscore or colon, and a key 1 to
                    // 190 characters.
                    if (!Regex("^[a-z0-9_:]{1,40}$").matches(t) || k.isEmpty() || k.length > 190) continue
                    val del = r.optBoolean("del")
                    // A deletion is stored as a row with null data, so other devices learn of it
                    // when they pull.
                    val data = if (del) null else r.optString("d")
                    if (data != null && data.length > MAX_RECORD) continue
                    // Delete-then-insert rather than update gives the record a fresh id, as the
                    // unique key requires.
                    exec("DELETE FROM sync_records WHERE tbl = ? AND rkey = ?") {
                        it.bindText(1, t); it.bindText(2, k)
                    }
                    exec("INSERT INTO sync_records (gen, tbl, rkey, origin, deleted, data, updated_at) VALUES (?,?,?,?,?,?,?)") {
                        it.bindLong(1, g.toLong()); it.bindText(2, t); it.bindText(3, k)
                        it.bindLong(4, slot.toLong()); it.bindLong(5, if (del) 1L else 0L)
                        if (data == null) it.bindNull(6) else it.bindText(6, data)
                        it.bindText(7, now())
                    }
                    count++
                }
                conn.execSQL("COMMIT")
            } catch (e: Exception) {
                runCatching { conn.execSQL("ROLLBACK") }
                throw e
            }
            // count covers only stored records, not skipped ones.
            return 200 to ok().put("count", count)
        }

        // pull — records from the other devices only: origin <> this slot.
        val after = maxOf(0L, input.optLong("after", 0L))
        // The page size defaults to 500 and is clamped to 1..1000; it is an Int, so splicing it
        // into the SQL text is bounded.
        val limit = input.optInt("limit", 500).coerceIn(1, 1000)
        val records = JSONArray()
        var payload = 0
        // If nothing is returned, last stays equal to after, so the client can retry with the same
        // cursor.
        var last = after
        for (o in query("SELECT id, tbl, rkey, origin, deleted, data FROM sync_records WHERE gen = ? AND id > ? AND origin <> ? ORDER BY id LIMIT $limit",
            { it.bindLong(1, g.toLong()); it.bindLong(2, after); it.bindLong(3, slot.toLong()) }) {
            JSONObject().put("id", it.getLong(0)).put("t", it.getText(1)).put("k", it.getText(2))
                .put("o", it.getLong(3).toInt()).put("del", it.getLong(4) == 1L)
                .put("d", if (it.isNull(5)) JSONObject.NULL else it.getText(5))
        }) {
            records.put(o); last = o.getLong("id")
            // Payload is estimated as data length plus 100 per record. For example, three records
            // of 1,000,000 characters reach 3,000,300 and stop the page at three. The first record
            // is always included, however large.
            payload += (if (o.isNull("d")) 0 else o.getString("d").length) + 100
            if (payload >= PULL_BYTES) break
        }
        // Counts rows past the last id returned, including any cut off by the byte budget or the
        // limit; 0 means the caller is caught up.
        val remaining = query("SELECT COUNT(*) FROM sync_records WHERE gen = ? AND id > ? AND origin <> ?",
            { it.bindLong(1, g.toLong()); it.bindLong(2, last); it.bindLong(3, slot.toLong()) }) {
            it.getLong(0).toInt()
        }.firstOrNull() ?: 0
        return 200 to ok().put("records", records).put("last", last).put("remaining", remaining)
    }

    private fun ok() = JSONObject().put("status", "success")
    private fun err(code: String, message: String) =
        JSONObject().put("status", "error").put("error", code).put("message", message)

    companion object {
        // Both limits are counted in string characters, not encoded bytes: PULL_BYTES is a soft
        // budget per pull page, and MAX_RECORD caps one record's data.
        const val PULL_BYTES = 3_000_000
        const val MAX_RECORD = 8_000_000
    }
}
