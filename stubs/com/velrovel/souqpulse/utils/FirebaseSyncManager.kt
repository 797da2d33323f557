/*
 * Stand-in for the Firebase (Firestore) push of the catalog and new sales. No Firebase project,
 * key or configuration exists for this program and Firebase cannot be had here, so nothing is
 * sent: both calls report that nothing went. The web panel push is the working cloud copy.
 */
package com.velrovel.souqpulse.utils

import com.velrovel.souqpulse.domain.model.Product
import com.velrovel.souqpulse.domain.model.Transaction

object FirebaseSyncManager {

    /** Sends nothing; false = the catalog was not sent. */
    suspend fun syncCatalog(catalog: List<Product>): Boolean = false

    /** Sends nothing; returns the number of sales sent, always 0. */
    suspend fun syncPendingTransactions(transactions: List<Transaction>, branchName: (Long) -> String): Int = 0
}
