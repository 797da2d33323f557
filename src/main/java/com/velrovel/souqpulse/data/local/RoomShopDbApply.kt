/*
 * Applies server records within the caller's transaction scope. sync_state.applying is set first
 * and cleared last. Counters go to applyCounter, and other rows go to applyRow unless they are
 * still queued locally. Sequences are clamped once all records are done.
 */
package com.velrovel.souqpulse.data.local

import androidx.room.TransactionScope
import androidx.room.execSQL
import com.velrovel.souqpulse.utils.SyncRecord

/** Apply server records in dependency order: counter records go through applyCounter, other rows
 *  of known tables are applied unless a local change to them is still waiting in the outbox.
 *  A record that fails is logged and skipped; sequences are clamped afterwards. */
internal suspend fun RoomShopDb.applyRecords(scope: TransactionScope<Unit>, records: List<SyncRecord>) {
    // flag that server records are being applied
    scope.execSQL("UPDATE sync_state SET applying = 1 WHERE k = 1")
    val slot = ownSlot(scope)

    // local pending-change set: don't clobber unsynced local edits
    val outbox = rows(scope, "SELECT tbl, rid FROM sync_outbox", arrayOf<Any>())
    // Keys take the form "tbl|rid", such as "item|12", to match the key built from r.t and r.k
    // below.
    val waiting = outbox.map { "${it["tbl"]}|${it["rid"]}" }.toHashSet()
    val cols = HashMap<String, List<RoomShopDb.Col>>()

    // Tables missing from order get 99 and sort last. sortedBy is stable, so records of one table
    // keep their input order.
    val sorted = records.sortedBy { order[it.t] ?: 99 }
    for (r in sorted) {
        try {
            if (r.t == "counter") {
                applyCounter(scope, r, slot)
                continue
            }
            if (!rowTables.contains(r.t) || waiting.contains("${r.t}|${r.k}")) continue
            val columns = cols[r.t] ?: columns(scope, r.t).also { cols[r.t] = it }
            applyRow(scope, r, columns)
        } catch (e: Exception) {
            System.err.println("GPOS shop sync: could not apply ${r.t} ${r.k}: ${e.message}")
        }
    }

    clampSequences(scope, slot)

    scope.execSQL("UPDATE sync_state SET applying = 0 WHERE k = 1")
}
