/*
 * Clears server-acknowledged changes for this slot. Counter records advance sync_counter.sent, and
 * other records delete their sync_outbox row. Both match on ver, so a change edited again after
 * sending stays pending.
 */
package com.velrovel.souqpulse.data.local

import androidx.room.TransactionScope
import com.velrovel.souqpulse.utils.SyncRecord

/** Prune server-acked changes from the outbox, and advance the sync_counter.sent watermark for
 *  acknowledged counter records. Records whose tag is not a version number are skipped. */
internal suspend fun RoomShopDb.acknowledgeSent(scope: TransactionScope<Unit>, sent: List<SyncRecord>) {
    val slot = ownSlot(scope)
    for (r in sent) {
        // A tag that does not parse as a Long skips the record.
        val ver = r.tag.toLongOrNull() ?: continue
        // The cell is the key up to its last '|', so "a|b|7" gives "a|b".
        if (r.t == "counter") {
            // just advance the sent watermark
            exec(
                scope,
                "UPDATE sync_counter SET sent = ? WHERE cell = ? AND slot = ? AND ver = ?",
                arrayOf<Any>(ver, r.k.substringBeforeLast('|'), slot, ver),
            )
            continue
        }
        // Only the outbox entry with the acknowledged ver is removed.
        exec(scope, "DELETE FROM sync_outbox WHERE tbl = ? AND rid = ? AND ver = ?", arrayOf<Any>(r.t, r.k.toLong(), ver))
    }
}
