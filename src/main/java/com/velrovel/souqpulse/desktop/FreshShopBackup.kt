/*
 * Copies the shop database into a backup folder with VACUUM INTO, then reseeds the shop in an
 * immediate transaction.
 */
package com.velrovel.souqpulse.desktop

import androidx.room.Transactor
import androidx.room.execSQL
import androidx.room.immediateTransaction
import java.io.File

internal suspend fun Transactor.backupFreshShop(backup: File) {
    // Single quotes are doubled so the path is a valid SQL string literal
    val out = File(backup, "souqpulse_pos.db").absolutePath.replace("'", "''")
    // This runs before and outside the transaction because SQLite does not allow VACUUM inside
    // one.
    execSQL("VACUUM INTO '$out'")
    immediateTransaction { seedFreshShop() }
}
