/*
 * Adapts a flow of transaction-with-items lists into a flow of domain transaction lists through
 * the matching collector.
 */
package com.velrovel.souqpulse.data.repository

import com.velrovel.souqpulse.data.local.entity.TransactionWithItems
import com.velrovel.souqpulse.domain.model.Transaction
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class GetAllTransactionsFlow(
    private val source: Flow<List<TransactionWithItems>>
) : Flow<List<Transaction>> {
    override suspend fun collect(collector: FlowCollector<List<Transaction>>) {
        // Emissions reach the given collector only after conversion, and collection ends when the
        // source completes.
        source.collect(GetAllTransactionsCollector(collector))
    }
}
