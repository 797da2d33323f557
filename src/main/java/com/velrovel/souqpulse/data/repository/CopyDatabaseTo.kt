/*
 * Writes a compacted copy of the database to target, doubling single quotes so the path stays a
 * valid SQL literal.
 */
package com.velrovel.souqpulse.data.repository

import androidx.room.Transactor
import androidx.room.execSQL
import java.io.File

/**
 * Compacts the database and copies it to [target] (SQLite `VACUUM INTO`).
 */
internal suspend fun copyDatabaseTo(c: Transactor, target: File) {
    val path = target.absolutePath.replace("'", "''")
    c.execSQL("VACUUM INTO '$path'")
}
