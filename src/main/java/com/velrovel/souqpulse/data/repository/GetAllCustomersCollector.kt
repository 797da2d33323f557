/*
 * Converts each emitted list of customer entities into domain customers and forwards the new list
 * to the wrapped collector.
 */
package com.velrovel.souqpulse.data.repository

import com.velrovel.souqpulse.data.local.entity.CustomerEntity
import com.velrovel.souqpulse.data.mapper.toDomain
import com.velrovel.souqpulse.domain.model.Customer
import kotlinx.coroutines.flow.FlowCollector

class GetAllCustomersCollector(
    private val downstream: FlowCollector<List<Customer>>
) : FlowCollector<List<CustomerEntity>> {
    override suspend fun emit(value: List<CustomerEntity>) {
        downstream.emit(value.map { it.toDomain() })
    }
}
