/*
 * Matches a service job by panel number, then deletes it for a service_delete change or, for any
 * other kind, writes back a copy with the payload's fields merged over its current values.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.utils.CurrencyUtils
import com.velrovel.souqpulse.utils.RemoteChanges
import com.velrovel.souqpulse.utils.ServiceJobStore

import org.json.JSONObject

/**
 * Applies a remote edit or delete to the service job with the matching panel number.
 * Returns null when no such job exists.
 */
internal fun updateServiceJobFromChange(c: RemoteChanges.Change, p: JSONObject): Any? {
    val number = p.optString("number")
    val json = ServiceJobStore.getAll().find { it.panelNumber == number } ?: return null
    // Returning Unit keeps a completed delete distinct from the null returned when no job matches.
    if (c.kind == "service_delete") {
        ServiceJobStore.delete(json.id)
        return Unit
    }
    // Fields absent from the payload keep the job's value; device also keeps it when sent blank,
    // and both money fields pass through round3.
    return ServiceJobStore.update(
        json.copy(
            customerName  = p.optString("customerName", json.customerName),
            customerPhone = p.optString("customerPhone", json.customerPhone),
            device        = p.optString("device", json.device).ifBlank { json.device },
            problem       = p.optString("problem", json.problem),
            service       = p.optString("service", json.service),
            estimate      = CurrencyUtils.round3(p.optDouble("estimate", json.estimate)),
            note          = p.optString("note", json.note),
            cost          = CurrencyUtils.round3(p.optDouble("cost", json.cost))))
}
