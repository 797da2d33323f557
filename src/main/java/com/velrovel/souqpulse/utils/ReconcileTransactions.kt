/*
 * Runs a two-phase sync on the IO dispatcher and returns true only if both phases succeed. First,
 * one request lists every local transaction ID. Then the `missing` IDs in the reply decide which
 * transactions are sent again, one request each. Both phases go through post, which yields an ok
 * flag and a body. The shared reconcile flag is touched only after the second phase fully
 * succeeds, so a failed run leaves it set.
 */
package com.velrovel.souqpulse.utils

import com.velrovel.souqpulse.domain.model.Transaction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reconciles a batch of transactions with the server by ID, in one round trip:
 * posts the local IDs to the `sync_tx_reconcile` endpoint and reads back the `missing` IDs.
 * Then it re-pushes the missing transactions that have no [Transaction.remoteRef] via the
 * `sync_transaction` endpoint, in ID order, stopping at the first failure.
 * Returns true only when the reconcile call and every needed re-push succeeded; in that case
 * the reconcile flag is cleared. [deleteGone] is forwarded to the server as `delete`.
 */
internal suspend fun WebSyncManager.reconcileTransactions(storeUid: String, deleteGone: Boolean, transactions: List<Transaction>, serverUrl: String, apiKey: String, branchName: (Long) -> String): Boolean = withContext(Dispatchers.IO) {
    // IDs are numeric, so they go unquoted: IDs 3 and 7 give [3,7], and an empty batch gives [].
    val idsJson = transactions.joinToString(separator = ",", prefix = "[", postfix = "]") { it.id.toString() }
    val payload = "{" +
        "\"store_uid\":" + jsonString(storeUid) + "," +
        "\"app_version\":" + jsonString("1.9.91") + "," +
        "\"delete\":" + deleteGone + "," +
        "\"ids\":" + idsJson +
        "}"
    val (reconcileOk, body) = post(serverUrl, apiKey, "sync_tx_reconcile", payload)
    if (!reconcileOk) return@withContext false

    // A body that is not JSON, or has no `missing` array, yields an empty set. Nothing is then
    // re-pushed, and the run still counts as a success.
    val missing: Set<Long> = try {
        val arr: JSONArray? = JSONObject(body).optJSONArray("missing")
        if (arr == null) emptySet() else (0 until arr.length()).map { arr.getLong(it) }.toHashSet()
    } catch (e: Exception) { emptySet() }

    // Re-push only the reported gaps; stop at the first rejected one.
    var allReposted = true
    // The filter starts from the local list, so server IDs absent from this batch are ignored.
    // Missing IDs 9 and 4 are pushed as 4, then 9.
    for (t in transactions.filter { it.id in missing && it.remoteRef.isBlank() }.sortedBy { it.id }) {
        val (ok, _) = post(serverUrl, apiKey, "sync_transaction", transactionJson(storeUid, t, branchName(t.branchId)))
        if (!ok) {
            allReposted = false
            break
        }
    }

    // Everything needed was accepted: clear the reconcile flag. Best-effort delete.
    if (allReposted) runCatching { WebSyncManager.reconcileFlag.delete() }
    // The result does not depend on whether deleting the flag worked.
    allReposted
}
