/*
 * Wraps a flow of customer entity lists so that collectors receive lists of domain customers
 * instead.
 */
package com.velrovel.souqpulse.data.repository

import com.velrovel.souqpulse.data.local.entity.CustomerEntity
import com.velrovel.souqpulse.domain.model.Customer
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class GetAllCustomersFlow(
    private val source: Flow<List<CustomerEntity>>
) : Flow<List<Customer>> {
    override suspend fun collect(collector: FlowCollector<List<Customer>>) {
        // Nothing runs until collect is called, and the source is collected once per call.
        source.collect(GetAllCustomersCollector(collector))
    }
}
