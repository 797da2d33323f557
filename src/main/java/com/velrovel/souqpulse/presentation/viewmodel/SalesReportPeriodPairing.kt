/*
 * Pairs a sales report period with a pair of Long values.
 */
package com.velrovel.souqpulse.presentation.viewmodel

class SalesReportPeriodPairing {
    suspend operator fun invoke(p: SalesReportPeriod, r: Pair<Long, Long>) = p to r
}
