/*
 * Builds one upload batch of at most limit SyncRecords. It calls scanCounters for this
 * installation's slot first. Outbox refs are then sorted, read back, and serialized as JSON object
 * strings. Any room left in the batch goes to this slot's counter cells whose ver differs from
 * sent.
 */
package com.velrovel.souqpulse.data.local

import androidx.room.PooledConnection
import androidx.room.TransactionScope

import com.velrovel.souqpulse.utils.SyncRecord

import org.json.JSONObject

/**
 * Transaction body that collects up to [limit] pending sync records: queued table rows first, then
 * this installation's unsent counter cells.
 */
internal suspend fun RoomShopDb.outboxInTransaction(
    scope: TransactionScope<List<SyncRecord>>,
    limit: Int,
): List<SyncRecord> {
    val _connection = scope as PooledConnection
    val slot = ownSlot(_connection)
    scanCounters(_connection, slot)
    val out = ArrayList<SyncRecord>()
    // Fetch the refs only, then order by table rank (unknown tables last) and row id.
    val all = rows(_connection, "SELECT tbl, rid, ver FROM sync_outbox", arrayOf<Any?>())
    val pending =
        all
            .sortedWith(
                compareBy<Map<String, Any?>>({ order[it["tbl"] as String] ?: 99 }, {
                    it["rid"] as Long
                }),
            ).take(limit)
    // The table name is spliced into the query, so only trigger-maintained tables are read back.
    for (p in pending) {
        val t = p["tbl"] as String
        // A skipped ref still used one of the limit places taken above, leaving more room for
        // counters.
        if (t !in rowTables) continue
        val id = p["rid"] as Long
        // If the queued row no longer exists, data is null but the record still carries tbl, rid
        // and ver.
        val row = rows(_connection, "SELECT * FROM `$t` WHERE id = ?", arrayOf(id)).firstOrNull()
        out +=
            SyncRecord(
                t = t,
                k = id.toString(),
                d =
                    row?.let {
                        // Each column value goes through shared(), and a null result is stored as
                        // JSONObject.NULL so the key stays present.
                        JSONObject().also { o -> it.forEach { (k, v) -> o.put(k, shared(v) ?: JSONObject.NULL) } }.toString()
                    },
                tag = p["ver"].toString(),
            )
    }
    // Counters only get the remainder: for example, limit 50 with 48 row records asks SQL for 2
    // cells.
    if (out.size >= limit) return out
    // Only this installation's cells, filling the rest of the limit.
    for (r in
        rows(
            _connection,
            "SELECT cell, total, ver FROM sync_counter WHERE slot = ? AND ver <> sent LIMIT ?",
            arrayOf(slot, limit - out.size),
        )) {
        // The rid joins cell and slot, so cell 7 in slot 3 gives "7|3"; the total goes under key
        // v.
        out +=
            SyncRecord(
                t = "counter",
                k = "${r["cell"]}|$slot",
                d = JSONObject().put("v", r["total"]).toString(),
                tag = r["ver"].toString(),
            )
    }
    return out
}
