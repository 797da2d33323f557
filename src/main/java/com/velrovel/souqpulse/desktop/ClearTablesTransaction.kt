/*
 * Wipes shop data inside a Room transaction supplied by the caller, so the deletes commit or roll
 * back together.
 */
package com.velrovel.souqpulse.desktop

import androidx.room.TransactionScope
import androidx.room.execSQL

/** Deletes all rows of the shop tables, children before parents, then resets the
 *  AUTOINCREMENT counters. */
internal suspend fun TransactionScope<Unit>.clearTables() {
    val tables = listOf(
        "cart_items", "due_payments", "transactions", "customers", "products",
    )
    // DELETE without WHERE empties each table but keeps its schema, and the list order is the
    // delete order.
    for (t in tables) execSQL("DELETE FROM $t")
    // sqlite_sequence only exists once a table uses AUTOINCREMENT.
    try { execSQL("DELETE FROM sqlite_sequence") } catch (@Suppress("SwallowedException") e: Exception) { }
}
