/*
 * Sits between a stock-map flow and a collector of BranchStock lists, turning each emitted map
 * into exactly one list emission.
 */
package com.velrovel.souqpulse.data.repository

import com.velrovel.souqpulse.domain.model.BranchStock

/**
 * Helper: transforms a stock map keyed by (productId, branchId) into BranchStock entries (qty > 0).
 */
internal class BranchStockFlowCollector(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<List<BranchStock>>
) : kotlinx.coroutines.flow.FlowCollector<Map<Pair<Long, Long>, Int>> {
    override suspend fun emit(value: Map<Pair<Long, Long>, Int>) {
        // Zero and negative quantities are dropped, so map {(1,2)=5, (1,3)=0} emits only
        // BranchStock(1, 2, 5).
        downstream.emit(
            value.filterValues { it > 0 }
                .map { (key, qty) -> BranchStock(key.first, key.second, qty) }
        )
    }
}
