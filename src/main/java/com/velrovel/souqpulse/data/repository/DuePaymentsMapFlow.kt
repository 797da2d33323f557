/*
 * Collecting this flow collects the payment entity source through DuePaymentsMapCollector, so
 * every entity list arrives as a domain payment list.
 */
package com.velrovel.souqpulse.data.repository

import com.velrovel.souqpulse.data.local.entity.DuePaymentEntity
import com.velrovel.souqpulse.domain.model.DuePayment
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class DuePaymentsMapFlow(
    private val source: Flow<List<DuePaymentEntity>>
) : Flow<List<DuePayment>> {
    override suspend fun collect(collector: FlowCollector<List<DuePayment>>) =
        source.collect(DuePaymentsMapCollector(collector))
}
