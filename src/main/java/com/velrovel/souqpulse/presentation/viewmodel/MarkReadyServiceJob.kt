/*
 * Finds a service job by panel number and, unless the job is closed or the status is unrecognised,
 * stores an updated copy through ServiceJobStore.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.utils.CurrencyUtils
import com.velrovel.souqpulse.utils.ServiceJobStore
import com.velrovel.souqpulse.domain.model.RepairJobStatus

import org.json.JSONObject

/**
 * Applies a service-job status change (RECEIVED / PENDING / READY) from a remote payload
 * (number, status, at) to the repair job with the matching panel number.
 */
internal fun markReadyServiceJob(p: JSONObject) {
    val number = p.optString("number")
    val newStatus = p.optString("status")
    val job = ServiceJobStore.getAll().firstOrNull { it.panelNumber == number } ?: return
    if (RepairJobStatus.isClosed(job.status)) return            // never reverse a closed job
    if (newStatus !in listOf("RECEIVED",
                             "PENDING",
                             "READY")) return
    // RECEIVED and PENDING keep the existing readyAt; READY uses the payload's at value, or the
    // current time when at is blank.
    val readyAt = if (newStatus == "READY")
        p.optString("at").ifBlank { CurrencyUtils.nowTimestamp() } else job.readyAt
    ServiceJobStore.update(job.copy(status = newStatus, readyAt = readyAt))
}
