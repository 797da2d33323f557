/*
 * Converts each emitted list of stock entities into domain stock records, element by element, and
 * forwards it to the wrapped collector.
 */
package com.velrovel.souqpulse.data.repository

import com.velrovel.souqpulse.data.local.entity.BranchStockEntity
import com.velrovel.souqpulse.domain.model.BranchStock
import kotlinx.coroutines.flow.FlowCollector

internal class BranchStockMapCollector(
    private val collector: FlowCollector<List<BranchStock>>
) : FlowCollector<List<BranchStockEntity>> {
    override suspend fun emit(value: List<BranchStockEntity>) {
        // Order and size are kept, and an empty list is passed on as empty.
        collector.emit(value.map { BranchStock(it.productId, it.branchId, it.qty) })
    }
}
