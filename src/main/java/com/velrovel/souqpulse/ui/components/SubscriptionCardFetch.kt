/*
 * Fetches the shop's subscription record with its renewal history from the panel for the
 * subscription card. When the panel cannot be reached or refuses, the card is marked offline and
 * keeps what it showed before.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState
import com.velrovel.souqpulse.presentation.viewmodel.PosSettings
import com.velrovel.souqpulse.utils.Renewal
import com.velrovel.souqpulse.utils.SubscriptionHistoryInfo
import com.velrovel.souqpulse.utils.WebSyncManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Must be called from a coroutine. It sets loading, then on the IO dispatcher posts a history
 * request for the store and parses the reply. It then writes infoState and offlineState and clears
 * loading, in that order, on the caller's context. It does not catch exceptions from the post
 * itself.
 */
internal suspend fun loadSubscriptionCard(
    settings: PosSettings,
    user: String,
    loading: MutableState<Boolean>,
    infoState: MutableState<SubscriptionHistoryInfo?>,
    offlineState: MutableState<Boolean>
) {
    // Set before any network work, so the card can show progress while the request runs.
    loading.value = true
    val url = settings.cPanelServerUrl.trim()
    // A blank panel URL skips the request entirely, so the result is null and the card goes
    // offline.
    val info = if (url.isEmpty()) null else withContext(Dispatchers.IO) {
        val body = JSONObject().put("store_uid", user).put("app_version", "1.9.91").put("op", "history").toString()
        val (ok, reply) = WebSyncManager.post(url, settings.cPanelSecretKey, "subscription", body)
        // A refused post, or a reply that is not a valid JSON object, gives null rather than an
        // exception.
        if (!ok) null else runCatching { historyInfo(JSONObject(reply)) }.getOrNull()
    }
    // Only a successful fetch replaces the stored info, so a failure leaves the previous record on
    // screen.
    if (info != null) infoState.value = info
    offlineState.value = info == null
    loading.value = false
}

/**
 * Builds the record with org.json defaults. A missing text field becomes an empty string and
 * currency falls back to OMR. days_left is null when it is absent or JSON null. Array entries that
 * are not objects are dropped. fetchedAt is the local time with the T replaced by a space, and the
 * seconds are left out when they are zero.
 */
private fun historyInfo(o: JSONObject): SubscriptionHistoryInfo {
    val items = o.optJSONArray("items")
    return SubscriptionHistoryInfo(
        plan = o.optString("plan"), packageName = o.optString("package"), start = o.optString("start"),
        end = o.optString("sub_end"), state = o.optString("state"),
        daysLeft = if (o.isNull("days_left")) null else o.optInt("days_left"),
        registered = o.optString("registered"), currency = o.optString("currency", "OMR"),
        items = if (items == null) emptyList() else (0 until items.length()).mapNotNull { items.optJSONObject(it) }.map {
            // months and the money fields default to 0 and 0.0 when they are absent or not
            // numeric.
            Renewal(it.optString("number"), it.optString("date"), it.optString("description"), it.optInt("months"),
                it.optDouble("amount", 0.0), it.optDouble("paid", 0.0), it.optDouble("balance", 0.0),
                it.optString("status"), it.optString("method"), it.optString("from"), it.optString("to"))
        },
        fetchedAt = java.time.LocalDateTime.now().withNano(0).toString().replace('T', ' ')
    )
}
