/*
 * Converts each emitted list of transactions with their items into domain transactions and
 * forwards it downstream.
 */
package com.velrovel.souqpulse.data.repository

import com.velrovel.souqpulse.data.local.entity.TransactionWithItems
import com.velrovel.souqpulse.data.mapper.toDomain
import com.velrovel.souqpulse.domain.model.Transaction
import kotlinx.coroutines.flow.FlowCollector

class GetAllTransactionsCollector(
    private val downstream: FlowCollector<List<Transaction>>
) : FlowCollector<List<TransactionWithItems>> {
    override suspend fun emit(value: List<TransactionWithItems>) {
        // Each element maps to one domain transaction, so the sizes match and an empty list stays
        // empty.
        downstream.emit(value.map { it.toDomain() })
    }
}
