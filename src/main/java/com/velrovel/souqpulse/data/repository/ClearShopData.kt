/*
 * Takes a backup snapshot, then clears whichever of the "sales", "customers" and "purchases"
 * domains kinds names. Other strings match no branch, and if the snapshot throws, nothing is
 * deleted.
 */
package com.velrovel.souqpulse.data.repository

import androidx.room.Transactor
import androidx.room.execSQL
import androidx.room.immediateTransaction
import java.io.File

/**
 * Snapshots the database into [backupDir] with `VACUUM INTO`, then wipes the
 * selected data domains in one immediate transaction.
 *
 * Child rows are removed explicitly before their parents so the data domains
 * can be cleared independently (e.g. customers-only).
 */
internal suspend fun clearShopData(c: Transactor, backupDir: File, kinds: Set<String>) {
    val snapshot = File(backupDir, "souqpulse_pos.db")
    // Doubling single quotes keeps the path a valid SQL literal: o'b becomes o''b.
    val path = snapshot.absolutePath.replace("'", "''")
    // This runs before the transaction because SQLite rejects VACUUM inside an open one, and the
    // target file must be absent or empty.
    c.execSQL("VACUUM INTO '$path'")
    c.immediateTransaction {
        if ("sales" in kinds) {
            // Cart rows with a null transactionId are kept.
            execSQL("DELETE FROM cart_items WHERE transactionId IS NOT NULL")
            execSQL("DELETE FROM transactions WHERE paymentMethod NOT LIKE 'PAYOUT%'")
            // Drop the customer ledger. Purchase repayments (customerId = -1)
            // are pruned by the "purchases" case.
            execSQL("DELETE FROM due_payments WHERE customerId <> -1")
        }
        if ("customers" in kinds) {
            // Detaches the sales from their customers so they survive the customer delete.
            execSQL("UPDATE transactions SET customerId = NULL WHERE customerId IS NOT NULL")
            // Drop the customer ledger before the customers themselves.
            execSQL("DELETE FROM due_payments WHERE customerId <> -1")
            execSQL("DELETE FROM customers")
        }
        if ("purchases" in kinds) {
            execSQL("DELETE FROM transactions WHERE paymentMethod LIKE 'PAYOUT%'")
            // Drop the ledger rows with customerId = -1.
            execSQL("DELETE FROM due_payments WHERE customerId = -1")
        }
    }
}
