/*
 * Sets up sync for one slot inside a single transaction. It creates the sync tables, records the
 * slot, optionally empties the outbox, counters and shadows, then rebuilds the triggers and calls
 * clampSequences with the slot.
 */
package com.velrovel.souqpulse.data.local

import androidx.room.PooledConnection
import androidx.room.TransactionScope
import androidx.room.execSQL

/** Transaction body that installs the sync tables and triggers for the given slot. */
internal suspend fun RoomShopDb.installSyncInTransaction(
    scope: TransactionScope<Unit>,
    slot: Int,
    fresh: Boolean,
): Unit {
    val _connection = scope as PooledConnection
    createSyncTables(_connection)
    // Key k is always 1, so INSERT OR REPLACE keeps a single sync_state row, overwriting any
    // earlier slot and clearing applying.
    exec(
        _connection,
        "INSERT OR REPLACE INTO sync_state (k, slot, applying) VALUES (1, ?, 0)",
        arrayOf(slot),
    )
    if (fresh) {
        // A fresh install starts with no pending sync state.
        _connection.execSQL("DELETE FROM sync_outbox")
        _connection.execSQL("DELETE FROM sync_counter")
        _connection.execSQL("DELETE FROM sync_shadow")
    }
    dropTriggers(_connection)
    createTriggers(_connection)
    clampSequences(_connection, slot)
}
