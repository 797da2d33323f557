/*
 * Queues every row of each table in rowTables into sync_outbox at version 1, using the connection
 * from the transaction scope. It then either empties sync_shadow, or sets sent to -1 on this
 * slot's sync_counter rows so they are sent again.
 */
package com.velrovel.souqpulse.data.local

import androidx.room.PooledConnection
import androidx.room.TransactionScope
import androidx.room.execSQL

/**
 * Transaction body for enqueueing every row of the trigger-maintained tables into the sync outbox,
 * then either clearing the peer shadows or marking this installation's counters as unsent.
 */
internal suspend fun RoomShopDb.enqueueAllInTransaction(
    scope: TransactionScope<Unit>,
    resetCounters: Boolean,
): Unit {
    val _connection = scope as PooledConnection
    for (t in rowTables) {
        // Cart items are only queued once they belong to a transaction.
        val finalizedRows =
            if (t == "cart_items") {
                " WHERE transactionId IS NOT NULL"
            } else {
                ""
            }
        // The table name is concatenated into the SQL, so t must come from rowTables.
        val _sql = "INSERT OR IGNORE INTO sync_outbox (tbl, rid, ver) SELECT '" + t + "', id, 1 FROM `" + t + "`" + finalizedRows
        _connection.execSQL(_sql)
    }
    // When resetCounters is true, the early return skips the counter UPDATE.
    if (resetCounters) {
        _connection.execSQL("DELETE FROM sync_shadow")
        return
    }
    // Force every counter cell of this installation to be sent again.
    exec(_connection, "UPDATE sync_counter SET sent = -1 WHERE slot = ?", arrayOf(ownSlot(_connection)))
}
