/*
 * Converts each emitted list of payment entities into domain payments and forwards the result to
 * the wrapped collector, once per upstream emission.
 */
package com.velrovel.souqpulse.data.repository

import com.velrovel.souqpulse.data.local.entity.DuePaymentEntity
import com.velrovel.souqpulse.domain.model.DuePayment
import com.velrovel.souqpulse.utils.CurrencyUtils
import kotlinx.coroutines.flow.FlowCollector

internal class DuePaymentsMapCollector(
    private val collector: FlowCollector<List<DuePayment>>
) : FlowCollector<List<DuePaymentEntity>> {
    override suspend fun emit(value: List<DuePaymentEntity>) {
        collector.emit(value.map {
            // The timestamp is passed twice, once as text from CurrencyUtils and once as the raw
            // value.
            DuePayment(it.id, it.customerId, it.amount,
                CurrencyUtils.formatTimestamp(it.timestamp),
                it.cashierName, it.note, it.timestamp, it.branchId)
        })
    }
}
