/*
 * Takes a file snapshot of the shop database and then empties it inside one write transaction. If
 * any step inside that transaction fails, every delete and drop rolls back, while the snapshot
 * already written stays on disk.
 */
package com.velrovel.souqpulse.data.local

import androidx.room.PooledConnection
import androidx.room.Transactor
import androidx.room.execSQL
import androidx.room.immediateTransaction
import java.io.File

/** Owner full wipe. VACUUM INTO first snapshots the DB into [backupDir]; then, inside an
 *  immediateTransaction, the triggers are dropped, every row of the shop tables is purged and
 *  the sync tables are dropped. */
suspend fun RoomShopDb.wipe(backupDir: File, c: Transactor) {
    (c as PooledConnection).execSQL("VACUUM INTO '${File(backupDir, "souqpulse_pos.db").absolutePath.replace("'", "''")}'")
    // SQLite cannot run VACUUM inside an open transaction, so the snapshot has to be taken before
    // this block starts.
    c.immediateTransaction {
        dropTriggers(this)
        listOf("cart_items", "due_payments", "transactions", "customers", "products", "branch_stock").forEach {
            execSQL("DELETE FROM $it"); }
        listOf("sync_outbox", "sync_counter", "sync_shadow").forEach { execSQL("DROP TABLE IF EXISTS $it") }
        // clear sqlite_sequence so ids start from 1
        try { execSQL("DELETE FROM sqlite_sequence") } catch (_: Exception) { /* table may not exist */ }
    }
}
