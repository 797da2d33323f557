/*
 * Keeps a Room-backed shop database in step with peer devices by storing sync bookkeeping in the
 * same SQLite file. install creates the sync tables, records this device's slot and builds capture
 * triggers. After that, outbox scans counter changes and reads pending rows, acknowledge clears
 * the versions a peer confirmed, and apply writes peer records with the triggers muted. Rows
 * travel as full JSON snapshots keyed by table and id. Counters travel as per-slot running totals,
 * so increments made on different devices add up instead of overwriting each other. Every write
 * path runs in an immediate transaction on the writer connection.
 */
package com.velrovel.souqpulse.data.local

import androidx.room.PooledConnection
import androidx.room.execSQL
import androidx.room.immediateTransaction
import androidx.room.useReaderConnection
import androidx.room.useWriterConnection
import androidx.sqlite.SQLiteStatement
import com.velrovel.souqpulse.utils.ShopDb
import com.velrovel.souqpulse.utils.ShopPaths
import com.velrovel.souqpulse.utils.SyncRecord
import java.io.File
import org.json.JSONObject

/**
 * Android implementation of [ShopDb] over the Room database.
 *
 * Local changes to the domain tables are captured by SQLite triggers into
 * `sync_outbox`. Counter columns (stock, points, branch stock) are tracked as
 * per-slot totals in `sync_counter`, measured against the last seen values in
 * `sync_shadow`. `sync_state` holds this device's slot and the `applying` flag
 * that pauses the triggers.
 */
class RoomShopDb(
    private val db: SouqPulseDatabase,
    private val appDir: File,
) : ShopDb {

    // ───── Raw SQL over the app handle ─────

    private fun bind(st: SQLiteStatement, args: Array<out Any?>) {
        // SQLite parameters are 1-based, so args index i binds to position i + 1. Any Number not
        // matched earlier, such as Short or Byte, is bound as a double, and every other non-null
        // value is bound as its toString text. Example: arrayOf("p:3", 5) binds text at 1 and
        // integer 5 at 2.
        args.forEachIndexed { i, a ->
            when (a) {
                null -> st.bindNull(i + 1)
                is Long -> st.bindLong(i + 1, a)
                is Int -> st.bindLong(i + 1, a.toLong())
                is Boolean -> st.bindLong(i + 1, if (a) 1L else 0L)
                is Double -> st.bindDouble(i + 1, a)
                is Float -> st.bindDouble(i + 1, a.toDouble())
                is Number -> st.bindDouble(i + 1, a.toDouble())
                else -> st.bindText(i + 1, a.toString())
            }
        }
    }

    /**
     * Runs a statement for its effect. step is called until it returns false, so a statement that
     * yields rows is still driven to completion inside the usePrepared block.
     */
    internal suspend fun exec(conn: PooledConnection, sql: String, args: Array<out Any?> = emptyArray()) {
        conn.usePrepared(sql) { st ->
            bind(st, args)
            while (st.step()) Unit
        }
    }

    // SQLite column type codes: 1 = integer, 2 = float, 5 = null.
    private fun SQLiteStatement.value(i: Int): Any? = when (getColumnType(i)) {
        // INTEGER values always come back as Long and never as Int, which is why callers cast with
        // as? Long. Text and blob codes fall through to getText.
        1 -> getLong(i)
        2 -> getDouble(i)
        5 -> null
        else -> getText(i)
    }

    /**
     * Returns each result row as a column-name map, in result order; an empty result gives an
     * empty list. Two result columns with the same name collapse into one key holding the later
     * value.
     */
    internal suspend fun rows(conn: PooledConnection, sql: String, args: Array<out Any?> = emptyArray()): List<Map<String, Any?>> =
        conn.usePrepared(sql) { st ->
            bind(st, args)
            val out = ArrayList<Map<String, Any?>>()
            while (st.step()) {
                out.add(
                    (0 until st.getColumnCount()).associate { st.getColumnName(it) to st.value(it) }
                )
            }
            out
        }

    /**
     * Reads only the first column of the first row. Both "no row" and a NULL there give null,
     * which callers turn into a default with ?: 0L.
     */
    private suspend fun queryLong(conn: PooledConnection, sql: String, args: Array<out Any?> = emptyArray()): Long? =
        conn.usePrepared(sql) { st ->
            bind(st, args)
            if (st.step() && !st.isNull(0)) st.getLong(0) else null
        }

    // ───── Schema ─────
    // Column info from PRAGMA table_info.

    internal data class Col(val name: String, val type: String, val notNull: Boolean, val default: String?)

    /** The domain tables in parents-before-children order. */
    internal val rowTables = listOf(
        "products",
        "customers",
        "transactions",
        "cart_items",
        "due_payments",
    )

    /**
     * These columns are excluded from the capture triggers and from snapshot updates, and are
     * synced as per-slot totals instead. branch_stock.qty gets the same counter treatment through
     * counterValues, though it has no entry here.
     */
    private val counterColumn = mapOf(
        "products" to "stockQuantity",
        "customers" to "pointsBalance",
    )

    /** Table → position, with counters last. */
    internal val order: Map<String, Int> = (rowTables + "counter").withIndex().associate { it.value to it.index }

    /**
     * dflt_value is the default's SQL text, so any declared default makes default non-null, and
     * applyRow then leaves that column out of inserts. type is upper-cased so the INT and REAL
     * checks in applyRow match regardless of how the schema spells them.
     */
    internal suspend fun columns(conn: PooledConnection, table: String): List<Col> =
        rows(conn, "PRAGMA table_info(`$table`)").map { r ->
            Col(
                name = r["name"].toString(),
                type = (r["type"] ?: "").toString().uppercase(),
                notNull = ((r["notnull"] as? Long) ?: 0L) == 1L,
                default = r["dflt_value"] as? String,
            )
        }

    // ───── sync_state ─────

    internal suspend fun ownSlot(conn: PooledConnection): Int =
        queryLong(conn, "SELECT slot FROM sync_state WHERE k = 1")?.toInt() ?: 0

    /** Creates the sync tables if they don't exist yet. */
    internal suspend fun createSyncTables(conn: PooledConnection) {
        // sync_state holds a single row with k = 1: slot is this device's number, and applying = 1
        // stops every capture trigger.
        conn.execSQL("CREATE TABLE IF NOT EXISTS sync_state (k INTEGER PRIMARY KEY, slot INTEGER NOT NULL, applying INTEGER NOT NULL DEFAULT 0)")
        // One entry per (table, row id). ver counts local changes since the last acknowledgement,
        // so acknowledging an older ver leaves the entry pending.
        conn.execSQL("CREATE TABLE IF NOT EXISTS sync_outbox (tbl TEXT NOT NULL, rid INTEGER NOT NULL, ver INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(tbl, rid))")
        // One running total per (counter cell, slot). ver rises with each local change and sent
        // holds the last acknowledged ver, so ver <> sent means the total still has to go out.
        conn.execSQL("CREATE TABLE IF NOT EXISTS sync_counter (cell TEXT NOT NULL, slot INTEGER NOT NULL, total INTEGER NOT NULL DEFAULT 0, ver INTEGER NOT NULL DEFAULT 0, sent INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(cell, slot))")
        // Holds the last counter value seen per cell; scanCounters diffs current values against it
        // to find local changes.
        conn.execSQL("CREATE TABLE IF NOT EXISTS sync_shadow (cell TEXT PRIMARY KEY, val INTEGER NOT NULL)")
    }

    // ───── Capture triggers ─────
    // Every local change to a domain row bumps its version in sync_outbox, unless
    // sync_state.applying is set. Counter columns are left to the shadow scan.

    private fun triggerNames(t: String) = listOf("sync_${t}_ai", "sync_${t}_au", "sync_${t}_ad")

    /**
     * Removes all three triggers of every domain table. install uses this to rebuild triggers from
     * the current column list, and wipe uses it so its bulk deletes are not captured.
     */
    internal suspend fun dropTriggers(conn: PooledConnection) {
        for (t in rowTables) for (n in triggerNames(t)) conn.execSQL("DROP TRIGGER IF EXISTS $n")
    }

    /** SQL that bumps the outbox version of row [ref].id of table [t]. */
    private fun createTriggersNote(t: String, ref: String): String =
        "INSERT OR IGNORE INTO sync_outbox (tbl, rid, ver) VALUES ('$t', $ref.id, 0); " +
            "UPDATE sync_outbox SET ver = ver + 1 WHERE tbl = '$t' AND rid = $ref.id;"

    /**
     * All three triggers run the same upsert-then-increment pair. A row inserted and then deleted
     * therefore ends with one outbox entry at ver 2. The WHEN clause reads sync_state on every
     * firing, so flipping applying mutes the triggers without dropping them.
     */
    internal suspend fun createTriggers(conn: PooledConnection) {
        // Without a sync_state row the subquery yields NULL, and NULL = 0 is not true, so the
        // triggers stay silent until install has written the row.
        val paused = "(SELECT applying FROM sync_state WHERE k = 1) = 0"
        for (t in rowTables) {
            // With the counter column left out of the change test, an update that only moves stock
            // or points never reaches the outbox.
            val cols = columns(conn, t).map { it.name }.filter { it != "id" && it != counterColumn[t] }
            // IS NOT compares NULLs as values, so a change from NULL to a value also counts. For
            // columns a and b this builds (NEW.`a` IS NOT OLD.`a` OR NEW.`b` IS NOT OLD.`b`).
            val changed = cols.joinToString(" OR ", "(", ")") { "NEW.`$it` IS NOT OLD.`$it`" }
            // cart_items rows are only captured once they belong to a transaction.
            val newSold = if (t == "cart_items") " AND NEW.transactionId IS NOT NULL" else ""
            // The delete trigger must test OLD, because a deleted row has no NEW values.
            val oldSold = if (t == "cart_items") " AND OLD.transactionId IS NOT NULL" else ""
            val (ai, au, ad) = triggerNames(t)
            conn.execSQL("CREATE TRIGGER IF NOT EXISTS $ai AFTER INSERT ON `$t` WHEN $paused$newSold BEGIN ${createTriggersNote(t, "NEW")} END")
            // transactionId is one of the compared columns, so an unsold cart line is captured by
            // this trigger at the moment it gets a transactionId.
            conn.execSQL("CREATE TRIGGER IF NOT EXISTS $au AFTER UPDATE ON `$t` WHEN $paused$newSold AND $changed BEGIN ${createTriggersNote(t, "NEW")} END")
            conn.execSQL("CREATE TRIGGER IF NOT EXISTS $ad AFTER DELETE ON `$t` WHEN $paused$oldSold BEGIN ${createTriggersNote(t, "OLD")} END")
        }
    }

    /** Moves each table's AUTOINCREMENT sequence into this slot's block of ids. */
    internal suspend fun clampSequences(conn: PooledConnection, slot: Int) {
        // Each slot owns ids in (slot × 1,000,000, (slot + 1) × 1,000,000], so devices in
        // different slots allocate disjoint AUTOINCREMENT ids. Example: slot 3 with local ids up
        // to 3,000,042 sets seq to 3,000,042, and the next insert gets 3,000,043. With no ids in
        // that block, seq becomes 3,000,000.
        val base = slot * 1_000_000L
        for (t in rowTables) {
            val max = queryLong(conn, "SELECT MAX(id) FROM `$t` WHERE id > ? AND id <= ?", arrayOf(base, base + 1_000_000L))
            val target = max ?: base
            // The sequence row is deleted and then reinserted because a table that has never
            // received an AUTOINCREMENT insert has no sqlite_sequence row to update.
            exec(conn, "DELETE FROM sqlite_sequence WHERE name = ?", arrayOf(t))
            exec(conn, "INSERT INTO sqlite_sequence (name, seq) VALUES (?, ?)", arrayOf(t, target))
        }
    }

    /**
     * Steps run in a fixed order inside one transaction. The sync tables come first. Old triggers
     * are dropped before the state row and sequences are rewritten. applying stays 1 until the
     * triggers are recreated from the current schema, then returns to 0. Calling install again
     * only rebuilds the triggers and replaces the slot.
     */
    override suspend fun install(slot: Int, fresh: Boolean): Unit = db.useWriterConnection { c ->
        c.immediateTransaction {
            createSyncTables(this)
            dropTriggers(this)

            // Insert or update is chosen so that exactly one state row exists.
            val had = queryLong(this, "SELECT COUNT(*) FROM sync_state WHERE k = 1") ?: 0L
            if (had == 0L) {
                exec(this, "INSERT INTO sync_state (k, slot, applying) VALUES (1, ?, 1)", arrayOf(slot))
            } else {
                exec(this, "UPDATE sync_state SET slot = ?, applying = 1 WHERE k = 1", arrayOf(slot))
            }

            // Only a fresh install moves the sequences; otherwise ids continue from their current
            // values.
            if (fresh) clampSequences(this, slot)

            createTriggers(this)
            exec(this, "UPDATE sync_state SET applying = 0 WHERE k = 1")
        }
    }

    /**
     * Marks every existing domain row as pending and records counter changes. With resetCounters,
     * totals and shadow are cleared first, so the scan counts every current counter value as a
     * local change. Example: a product with stock 12 gets total 12 for this slot.
     */
    override suspend fun enqueueAll(resetCounters: Boolean): Unit = db.useWriterConnection { c ->
        c.immediateTransaction {
            createSyncTables(this)
            exec(this, "UPDATE sync_state SET applying = 1 WHERE k = 1")
            try {
                if (resetCounters) {
                    exec(this, "DELETE FROM sync_counter")
                    exec(this, "DELETE FROM sync_shadow")
                }
                val slot = ownSlot(this)
                scanCounters(this, slot)
                for (t in rowTables) {
                    // Every row gets an outbox entry, including unsold cart lines that the
                    // triggers skip; ids not read as Long are dropped.
                    for (id in rows(this, "SELECT id FROM `$t`").mapNotNull { it["id"] as? Long }) {
                        exec(this, "INSERT OR IGNORE INTO sync_outbox (tbl, rid, ver) VALUES (?, ?, 0)", arrayOf(t, id))
                        // An entry that is already pending just gets a higher ver, so an
                        // acknowledgement of its previous ver will no longer remove it.
                        exec(this, "UPDATE sync_outbox SET ver = ver + 1 WHERE tbl = ? AND rid = ?", arrayOf(t, id))
                    }
                }
            } finally {
                // Runs on both success and failure, so applying is never left at 1 by this method.
                exec(this, "UPDATE sync_state SET applying = 0 WHERE k = 1")
            }
        }
    }

    /** Current counter values by cell: `p:<productId>`, `c:<customerId>`, `b:<productId>:<branchId>`. */
    private suspend fun counterValues(conn: PooledConnection): Map<String, Long> {
        val out = HashMap<String, Long>()
        // Cell keys embed the row ids: product 7 becomes "p:7", and a branch row for product 7 in
        // branch 2 becomes "b:7:2". NULL values count as 0.
        for (r in rows(conn, "SELECT id, stockQuantity FROM products")) out["p:${r["id"]}"] = (r["stockQuantity"] as? Long) ?: 0L
        for (r in rows(conn, "SELECT id, pointsBalance FROM customers")) out["c:${r["id"]}"] = (r["pointsBalance"] as? Long) ?: 0L
        for (r in rows(conn, "SELECT productId, branchId, qty FROM branch_stock"))
            out["b:${r["productId"]}:${r["branchId"]}"] = (r["qty"] as? Long) ?: 0L
        return out
    }

    /**
     * Compares the current counter values with `sync_shadow` and adds every change
     * to this device's totals in `sync_counter`. A branch cell that is gone counts
     * as a drop to zero; other vanished cells just leave the shadow.
     */
    internal suspend fun scanCounters(conn: PooledConnection, slot: Int) {
        val cur = counterValues(conn)
        val shadow = rows(conn, "SELECT cell, val FROM sync_shadow").associate { (it["cell"] as String) to ((it["val"] as? Long) ?: 0L) }
        val deltas = ArrayList<Pair<String, Long>>()
        for ((cell, v) in cur) {
            // A cell missing from the shadow counts from 0. Example: shadow p:7 = 10 with current
            // stock 8 gives d = -2 for this slot's total.
            val d = v - (shadow[cell] ?: 0L)
            if (d != 0L) deltas.add(cell to d)
            // The shadow also picks up new cells whose value is 0, because a missing entry is null
            // and null != 0.
            if (shadow[cell] != v) exec(conn, "INSERT OR REPLACE INTO sync_shadow (cell, val) VALUES (?, ?)", arrayOf(cell, v))
        }
        for ((cell, v) in shadow) {
            if (cell !in cur) {
                // Example: a vanished branch_stock row whose shadow was 5 adds -5. Vanished
                // product or customer cells leave the totals unchanged.
                if (cell.startsWith("b:") && v != 0L) deltas.add(cell to -v)
                exec(conn, "DELETE FROM sync_shadow WHERE cell = ?", arrayOf(cell))
            }
        }
        for ((cell, d) in deltas) {
            // Insert-or-ignore creates this slot's row at 0 so the UPDATE always has a target.
            // Each delta bumps ver once, making ver differ from sent.
            exec(conn, "INSERT OR IGNORE INTO sync_counter (cell, slot, total, ver, sent) VALUES (?, ?, 0, 0, 0)", arrayOf(cell, slot))
            exec(conn, "UPDATE sync_counter SET total = total + ?, ver = ver + 1 WHERE cell = ? AND slot = ?", arrayOf(d, cell, slot))
        }
    }

    /** Converts local file paths in outgoing values to their shared form. */
    internal fun shared(v: Any?): Any? = if (v is String) ShopPaths.toShared(v, appDir) else v

    /**
     * Needs the writer because scanCounters writes. Row snapshots come first in table order, and
     * counter totals fill whatever capacity remains. Nothing is removed here; records stay pending
     * until acknowledge.
     */
    override suspend fun outbox(limit: Int): List<SyncRecord> = db.useWriterConnection { c ->
        c.immediateTransaction {
            createSyncTables(this)
            val slot = ownSlot(this)
            scanCounters(this, slot)

            val out = ArrayList<SyncRecord>()
            // Parents before children so a re-insert never trips a foreign key.
            val pending = rows(
                this,
                "SELECT tbl, rid, ver FROM sync_outbox ORDER BY " +
                    "CASE tbl " + order.entries.joinToString(" ") { "WHEN '${it.key}' THEN ${it.value}" } +
                    " ELSE ${order.size} END, rid LIMIT ?",
                arrayOf(limit),
            )
            for (e in pending) {
                val t = e["tbl"] as String
                val id = e["rid"] as Long
                // A row that no longer exists yields a record with a null payload, which apply on
                // the receiving side treats as a delete.
                val data = rows(this, "SELECT * FROM `$t` WHERE id = ?", arrayOf(id)).firstOrNull()
                val dataJson = data?.let { row ->
                    JSONObject().apply { for ((k, v) in row) put(k, shared(v) ?: JSONObject.NULL) }
                }
                // The key is the row id as text and the version is the outbox ver. String values
                // pass through shared, so local paths leave in shared form.
                out.add(SyncRecord(t, id.toString(), dataJson?.toString(), origin = slot, tag = (e["ver"] as Long).toString()))
            }
            // Example: with limit 50 and 50 pending rows, no counter record is sent in this batch.
            if (out.size < limit) {
                val counters = rows(
                    this,
                    "SELECT cell, total, ver FROM sync_counter WHERE slot = ? AND ver <> sent LIMIT ?",
                    arrayOf(slot, limit - out.size),
                )
                for (row in counters) {
                    val cell = row["cell"] as String
                    // The key has the form "cell|slot", e.g. "p:7|3", with payload {"v":total}.
                    // Cells contain colons but no pipe, so readers split on the last '|'.
                    out.add(SyncRecord("counter", "$cell|$slot", "{\"v\":${row["total"]}}", origin = slot, tag = (row["ver"] as Long).toString()))
                }
            }
            out
        }
    }

    /**
     * Only reads: it does not run scanCounters, so counter edits made since the last scan are not
     * seen until outbox or enqueueAll runs.
     */
    override suspend fun hasPending(): Boolean = try {
        db.useReaderConnection { c ->
            (queryLong(c, "SELECT EXISTS(SELECT 1 FROM sync_outbox)") ?: 0L) != 0L ||
                (queryLong(c, "SELECT EXISTS(SELECT 1 FROM sync_counter WHERE slot = (SELECT slot FROM sync_state " +
                    "WHERE k = 1) AND ver <> sent)") ?: 0L) != 0L
        }
    } catch (_: Exception) {
        // An unreadable state counts as pending work.
        true
    }

    override suspend fun acknowledge(sent: List<SyncRecord>) {
        if (sent.isEmpty()) return
        db.useWriterConnection { c ->
            c.immediateTransaction {
                for (r in sent) {
                    // Only the acknowledged version is cleared; later changes stay pending.
                    if (r.t == "counter") {
                        // The key is split on the last '|', matching the "cell|slot" form built in
                        // outbox.
                        val cell = r.k.substringBeforeLast('|')
                        val slot = r.k.substringAfterLast('|').toIntOrNull()
                        exec(this, "UPDATE sync_counter SET sent = ? WHERE cell = ? AND slot = ?", arrayOf(r.tag.toLongOrNull(), cell, slot))
                    } else {
                        // Example: outbox sent ver 3, a local edit then raised it to 4, and an
                        // acknowledgement carrying 3 deletes nothing.
                        exec(this, "DELETE FROM sync_outbox WHERE tbl = ? AND rid = ? AND ver = ?", arrayOf(r.t, r.k.toLongOrNull(), r.tag.toLongOrNull()))
                    }
                }
            }
        }
    }

    override suspend fun apply(records: List<SyncRecord>) {
        if (records.isEmpty()) return
        db.useWriterConnection { c ->
            val fk = queryLong(c, "PRAGMA foreign_keys") ?: 0L
            // SQLite ignores changes to foreign_keys inside a transaction, so enforcement is
            // switched off before the transaction begins and restored in the outer finally.
            if (fk != 0L) c.execSQL("PRAGMA foreign_keys = OFF")
            try {
                c.immediateTransaction {
                    createSyncTables(this)
                    // Counter records carrying this slot are ignored by applyCounter.
                    val ref = ownSlot(this)

                    // Mute the triggers for every write.
                    exec(this, "UPDATE sync_state SET applying = 1 WHERE k = 1")
                    try {
                        // Records whose table is neither a domain table nor "counter" find no
                        // entry here and are skipped.
                        val cols = rowTables.associateWith { columns(this, it) }

                        // Inserts parents first, deletes last and children first.
                        val sorted = records.sortedBy {
                            // Snapshots sort by table position and counters (position 5) after
                            // them, so a new product exists before its stock delta lands. Deletes
                            // get Int.MAX_VALUE minus the position: they come last, children
                            // first. Example: a transaction delete (MAX - 2) follows a cart_items
                            // delete (MAX - 3). sortedBy is stable, so equal keys keep input
                            // order.
                            if (it.d == null) Int.MAX_VALUE - (order[it.t] ?: 99) else (order[it.t] ?: 99)
                        }

                        for (r in sorted) {
                            if (r.t == "counter") {
                                applyCounter(this, r, ref)
                                continue
                            }
                            val tableCols = cols[r.t] ?: continue
                            applyRow(this, r, tableCols)
                        }
                    } finally {
                        exec(this, "UPDATE sync_state SET applying = 0 WHERE k = 1")
                    }
                }
            } finally {
                if (fk != 0L) c.execSQL("PRAGMA foreign_keys = ON")
            }
        }
        // Writes went through raw SQL, so Room's invalidation tracker is asked to recheck tables
        // for its observers.
        db.invalidationTracker.refreshAsync()
    }

    /** Converts shared paths in incoming values back to local ones. */
    private fun local(v: Any?): Any? = if (v is String) ShopPaths.toLocal(v, appDir) else v

    /**
     * Applies a peer's row snapshot: a missing payload deletes the row, an existing
     * row gets its non-counter columns updated, anything else is inserted with the
     * counter column taken from the known totals.
     */
    internal suspend fun applyRow(conn: PooledConnection, r: SyncRecord, cols: List<Col>) {
        val t = r.t
        // Keys that are not numeric ids are ignored.
        val id = r.k.toLongOrNull() ?: return

        if (r.d == null) {
            when (t) {
                "products" -> {
                    // Clearing the product's b: shadow cells along with its branch_stock rows
                    // keeps the next scan from recording them as local drops to zero.
                    exec(conn, "UPDATE cart_items SET productId = NULL WHERE productId = ?", arrayOf(id))
                    exec(conn, "DELETE FROM branch_stock WHERE productId = ?", arrayOf(id))
                    exec(conn, "DELETE FROM sync_shadow WHERE cell = ? OR cell LIKE ?", arrayOf("p:$id", "b:$id:%"))
                }
                "customers" -> exec(conn, "DELETE FROM sync_shadow WHERE cell = ?", arrayOf("c:$id"))
                "transactions" -> exec(conn, "DELETE FROM cart_items WHERE transactionId = ?", arrayOf(id))
            }
            // Triggers are muted during apply, so this delete is not echoed into the outbox.
            exec(conn, "DELETE FROM `$t` WHERE id = ?", arrayOf(id))
            return
        }
        val o = JSONObject(r.d)

        // A sale without a reference is keyed by its origin and id.
        if (t == "transactions" && o.optString("remoteRef").isBlank()) {
            // optString gives "" for a missing key, so missing and blank references are treated
            // alike. Example: origin 2 and id 2000005 give "pc2:2000005".
            o.put("remoteRef", "pc${r.origin}:$id")
        }
        // Cart lines without a sale are skipped.
        if (t == "cart_items" && o.isNull("transactionId")) return

        val counter = counterColumn[t]
        val existing = queryLong(conn, "SELECT 1 FROM `$t` WHERE id = ?", arrayOf(id))
        if (existing != null) {
            // Only columns present in the payload are updated, and the counter column is never
            // written from a snapshot; with nothing to set, the row stays as it is.
            val set = cols.filter { it.name != "id" && it.name != counter && o.has(it.name) }
            if (set.isEmpty()) return
            // JSON null becomes SQL NULL; other values pass through local and then bind by their
            // runtime type.
            val args = set.map { col -> if (o.isNull(col.name)) null else local(o.opt(col.name)) } + id
            exec(conn, "UPDATE `$t` SET ${set.joinToString(",") { "`${it.name}` = ?" }} WHERE id = ?", args.toTypedArray())
            return
        }

        val cell = when (t) {
            "products" -> "p:$id"
            "customers" -> "c:$id"
            else -> null
        }
        // A new product or customer starts at the sum of every slot's known total. Example: slot 1
        // total 20 and slot 3 total -4 give stock 16.
        val counted = if (cell != null) {
            queryLong(conn, "SELECT COALESCE(SUM(total), 0) FROM sync_counter WHERE cell = ?", arrayOf(cell)) ?: 0L
        } else 0L

        val values = LinkedHashMap<String, Any?>()
        // Precedence per column: payload value, then omission when a default exists, then 0 or
        // empty text for NOT NULL columns by declared type, then NULL.
        for (col in cols) {
            when {
                col.name == "id" -> values[col.name] = id
                col.name == counter -> values[col.name] = counted
                o.has(col.name) && !o.isNull(col.name) -> values[col.name] = local(o.opt(col.name))
                col.default != null -> { /* omit => let SQLite apply the column default */ }
                col.notNull -> values[col.name] = when {
                    col.type.contains("INT") || col.type.contains("REAL") -> 0L
                    else -> ""
                }
                else -> values[col.name] = null
            }
        }

        val sql = "INSERT INTO `$t` (${values.keys.joinToString(",") { "`$it`" }}) VALUES (${values.keys.joinToString(",") { "?" }})"
        exec(conn, sql, values.values.toTypedArray())

        if (cell != null) {
            // The shadow is set to the inserted counter value, so the next scan does not count the
            // summed totals as a local change.
            exec(conn, "INSERT OR REPLACE INTO sync_shadow (cell, val) VALUES (?, ?)", arrayOf(cell, counted))
        }
    }

    /**
     * Applies a peer's counter total for its slot. The difference to the last known
     * total is added to the local value, and the shadow moves by the same amount so
     * the change is not picked up again as a local one.
     */
    internal suspend fun applyCounter(conn: PooledConnection, r: SyncRecord, ownSlot: Int) {
        val cell = r.k.substringBeforeLast('|')
        val slot = r.k.substringAfterLast('|').toIntOrNull() ?: return
        // Echoes of this device's own totals are dropped, as are counter records without a
        // payload.
        if (slot == ownSlot || r.d == null) return
        val total = JSONObject(r.d).optLong("v")
        val known = queryLong(conn, "SELECT total FROM sync_counter WHERE cell = ? AND slot = ?", arrayOf(cell, slot)) ?: 0L
        // The peer's total is stored with ver and sent both 0. outbox only reads this slot's rows,
        // so peer totals never go out from here.
        exec(conn, "INSERT OR REPLACE INTO sync_counter (cell, slot, total, ver, sent) VALUES (?, ?, ?, 0, 0)", arrayOf(cell, slot, total))
        // Example: known 10 and incoming 14 add 4; an incoming 8 against a known 10 subtracts 2.
        val delta = total - known
        if (delta == 0L) return
        val parts = cell.split(':')
        val targetExists = when (parts[0]) {
            "p" -> { val pid = parts.getOrNull(1)?.toLongOrNull()
                if (pid == null) false else {
                    // If the product row is missing, the update touches nothing, but the total
                    // stays recorded, and a later snapshot insert picks it up through the SUM in
                    // applyRow.
                    exec(conn, "UPDATE products SET stockQuantity = stockQuantity + ? WHERE id = ?", arrayOf(delta, pid))
                    queryLong(conn, "SELECT 1 FROM products WHERE id = ?", arrayOf(pid)) != null
                } }
            "c" -> { val cid = parts.getOrNull(1)?.toLongOrNull()
                if (cid == null) false else {
                    exec(conn, "UPDATE customers SET pointsBalance = pointsBalance + ? WHERE id = ?", arrayOf(delta, cid))
                    queryLong(conn, "SELECT 1 FROM customers WHERE id = ?", arrayOf(cid)) != null
                } }
            "b" -> { val pid = parts.getOrNull(1)?.toLongOrNull(); val bid = parts.getOrNull(2)?.toLongOrNull()
                if (pid == null || bid == null) false else {
                    // The upsert adds delta to an existing branch row, or creates one with qty
                    // equal to delta.
                    exec(conn, "INSERT INTO branch_stock (productId, branchId, qty) VALUES (?, ?, ?) ON CONFLICT(productId, branchId) DO UPDATE SET qty = qty + excluded.qty", arrayOf(pid, bid, delta))
                    true
                } }
            else -> false
        }
        // The shadow only follows cells whose row exists locally.
        if (!targetExists) return
        val old = queryLong(conn, "SELECT val FROM sync_shadow WHERE cell = ?", arrayOf(cell)) ?: 0L
        // The shadow moves by delta instead of being set, so an unscanned local edit survives.
        // Example: shadow 10, local stock 9, delta +4 gives stock 13 and shadow 14, and the next
        // scan still finds -1.
        exec(conn, "INSERT OR REPLACE INTO sync_shadow (cell, val) VALUES (?, ?)", arrayOf(cell, old + delta))
    }

    /**
     * Deletes domain rows children first, then branch_stock, then empties the outbox, counters and
     * shadow. Triggers are dropped first so none of these deletes is captured, and they stay
     * dropped until install runs again. The sync_state row and its slot are kept.
     */
    override suspend fun wipe(backupDir: File) {
        backupDir.mkdirs()
        db.useWriterConnection { c ->
            c.immediateTransaction {
                dropTriggers(this)
                // Children before parents.
                for (t in rowTables.asReversed()) exec(this, "DELETE FROM `$t`")
                exec(this, "DELETE FROM branch_stock")
                createSyncTables(this)
                exec(this, "DELETE FROM sync_outbox")
                exec(this, "DELETE FROM sync_counter")
                exec(this, "DELETE FROM sync_shadow")
            }
        }
        db.invalidationTracker.refreshAsync()
    }

    /**
     * Counts only products, customers and transactions; a missing count reads as 0.
     */
    override suspend fun localCounts(): Map<String, Int> = db.useReaderConnection { c ->
        mapOf(
            "products" to (queryLong(c, "SELECT COUNT(*) FROM products") ?: 0L).toInt(),
            "customers" to (queryLong(c, "SELECT COUNT(*) FROM customers") ?: 0L).toInt(),
            "transactions" to (queryLong(c, "SELECT COUNT(*) FROM transactions") ?: 0L).toInt(),
        )
    }
}
