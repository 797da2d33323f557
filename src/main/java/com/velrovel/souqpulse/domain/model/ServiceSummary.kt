/*
 * Holds service-sale totals, count, consumed cost and per-service and per-branch breakdowns;
 * profit is derived on each read.
 */
package com.velrovel.souqpulse.domain.model

/** What landed in the drawer from service sales — net `total`, and the `cost` consumed.
 *  Internal profit = `total − cost`, rounded to 3 decimals. */
data class ServiceSummary(val total: Double, val count: Int, val cost: Double = 0.0,
                          val byService: List<Pair<String, Double>>,
                          /** Empty unless given. */
                          val byBranch: List<Pair<Long, Double>> = emptyList()) {
    /**
     * Rounded to thousandths: total 10.5 and cost 3.2 give 7.3.
     */
    val profit get() = Math.round((total - cost) * 1000) / 1000.0
}
