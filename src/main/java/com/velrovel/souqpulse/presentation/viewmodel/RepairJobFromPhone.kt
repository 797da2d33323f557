/*
 * Builds a RepairJob from a phone's JSON request and files it through ServiceJobStore. Accessory
 * names and photo paths come in ready, while text fields fall back to empty strings and money
 * fields to 0.0.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.domain.model.RepairJob
import com.velrovel.souqpulse.utils.CurrencyUtils
import com.velrovel.souqpulse.utils.RemoteChanges
import com.velrovel.souqpulse.utils.ServiceJobStore
import org.json.JSONObject

/** Files a repair job request posted from the phone. */
internal suspend fun PosViewModel.repairJobFromPhone(
    json: JSONObject, change: RemoteChanges.Change, acc: List<String>, pics: List<String>
): RepairJob {
    // Estimate and cost pass through CurrencyUtils.round3, so a missing "estimate" reaches it as
    // 0.0. A blank received_by becomes "Phone (phone)", and remoteNumber keeps change.ref for
    // findRemoteServiceJob to match later.
    val record = RepairJob(
        createdAt = json.optString("timestamp"),
        customerName = json.optString("customer_name"), customerPhone = json.optString("customer_phone"),
        device = json.optString("device"), problem = json.optString("problem"),
        service = json.optString("service"),
        estimate = CurrencyUtils.round3(json.optDouble("estimate", 0.0)),
        note = json.optString("note"),
        accessories = acc,
        receivedBy = "${json.optString("received_by").ifBlank { "Phone" }} (phone)",
        cost = CurrencyUtils.round3(json.optDouble("cost", 0.0)),
        photos = pics, remoteNumber = change.ref
    )
    // add, not save: the phone's job is filed as a new local record
    return ServiceJobStore.add(record)
}
