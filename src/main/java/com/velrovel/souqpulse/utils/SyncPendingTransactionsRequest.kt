/*
 * Sends this shop's unsent transactions to the server one at a time in id order, and returns the
 * number sent. After each success it saves a per-store cursor in WebSyncManager's state, so a
 * later run resumes after the last sent id.
 */
package com.velrovel.souqpulse.utils

import com.velrovel.souqpulse.domain.model.Transaction

import kotlin.ranges.coerceAtLeast

class SyncPendingTransactionsRequest(
    private val storeUid: String,
    private val transactions: List<Transaction>,
    private val serverUrl: String,
    private val apiKey: String,
    private val branchName: (Long) -> String,
) {
    suspend operator fun invoke(): Int {
        val cursorKey = "lastSentTx_$storeUid"
        val state = WebSyncManager.loadState()
        // A missing or non-numeric cursor reads as 0, and the clamp below then raises it to the
        // shop's base id.
        var last = state.getProperty(cursorKey)?.toLongOrNull() ?: 0L
        var sent = 0
        // Only transactions whose ids fall in this shop's id range
        val ownTxs = transactions.filter { it.id > ShopIds.base && it.id <= ShopIds.base + 1000000L }
        val maxOwnId = ownTxs.maxOfOrNull { it.id } ?: ShopIds.base
        // A stored cursor beyond the newest local id is stale, so start over from the shop's base id
        if (last > maxOwnId) last = ShopIds.base else last = last.coerceAtLeast(ShopIds.base)
        // A blank remoteRef marks a transaction as not yet synced, and sorting by id keeps the
        // cursor moving forward only.
        val pending = ownTxs.filter { it.id > last && it.remoteRef.isBlank() }.sortedWith(TransactionIdComparator())
        for (tx in pending) {
            val branch = branchName(tx.branchId)
            val ok = WebSyncManager.post(serverUrl, apiKey, "sync_transaction", WebSyncManager.transactionJson(storeUid, tx, branch)).first
            // Stopping at the first failure keeps the cursor from skipping past an unsent id.
            if (!ok) break
            last = tx.id
            sent++
            state.setProperty(cursorKey, last.toString())
            WebSyncManager.saveState(state)
        }
        return sent
    }
}
