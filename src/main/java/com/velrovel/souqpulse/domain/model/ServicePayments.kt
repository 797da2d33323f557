package com.velrovel.souqpulse.domain.model

/**
 * Per-method payment breakdown of a set of service jobs.
 *
 * @property cash amount paid cash
 * @property card amount paid card
 * @property wallet amount paid wallet
 * @property due amount on credit
 */
data class ServicePayments(
    val cash: Double,
    val card: Double,
    val wallet: Double,
    val due: Double
) {
    /** Sum of all methods, rounded to 3 decimals. */
    val total: Double
        get() = Math.round((cash + card + wallet + due) * 1000) / 1000.0
}
