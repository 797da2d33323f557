/*
 * Holds one repair job as an immutable value, with every field defaulted so a blank job can be
 * built, and derives its display numbers from the id and the remote number.
 */
package com.velrovel.souqpulse.domain.model

import java.util.Locale

/**
 * Status starts as RECEIVED, and dates are kept as plain strings that stay blank until set.
 */
data class RepairJob(
    val id: Long = 0,
    val createdAt: String = "",
    val customerName: String = "", val customerPhone: String = "",
    val device: String = "", val problem: String = "", val service: String = "",
    val estimate: Double = 0.0, val note: String = "",
    val accessories: List<String> = emptyList(),
    val status: String = "RECEIVED",
    val receivedBy: String = "", val readyAt: String = "", val deliveredAt: String = "",
    val finalCharge: Double = 0.0, val cost: Double = 0.0,
    val photos: List<String> = emptyList(),
    val remoteNumber: String = "",
    val dueAt: String = "",
    val quick: Boolean = false,
    val invoiceId: Long = 0
) {
    /**
     * Pads the id to at least four digits, using Locale.US so the digits stay ASCII: id 7 gives
     * JOB-0007, and id 12345 gives JOB-12345.
     */
    val number: String get() = String.format(Locale.US, "JOB-%04d", id)
    // Remote number when one is set, otherwise the local job number.
    val panelNumber: String get() = remoteNumber.ifBlank { number }
}
