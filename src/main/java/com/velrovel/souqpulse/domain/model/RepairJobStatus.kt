/*
 * Defines the repair-job status strings and two rules over them: which statuses count as closed,
 * and the single forward step allowed.
 */
package com.velrovel.souqpulse.domain.model

/**
 * The repair-job lifecycle, stored as the status string.
 */
object RepairJobStatus {
    const val RECEIVED = "RECEIVED"
    const val PENDING = "PENDING"
    const val READY = "READY"
    const val DELIVERED = "DELIVERED" // closed
    const val RETURNED = "RETURNED"   // closed

    val ALL = listOf(RECEIVED, PENDING, READY, DELIVERED, RETURNED)

    fun isClosed(status: String) = status == DELIVERED || status == RETURNED

    /** The single forward step from the current status, if any. */
    fun next(status: String) = when (status) {
        // Only RECEIVED and PENDING advance; READY, both closed statuses and any unknown string
        // give null.
        RECEIVED -> PENDING
        PENDING -> READY
        else -> null
    }
}
