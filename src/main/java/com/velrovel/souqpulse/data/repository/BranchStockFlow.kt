/*
 * Adapts a stock-map flow into a flow of BranchStock lists.
 */
package com.velrovel.souqpulse.data.repository

import com.velrovel.souqpulse.domain.model.BranchStock

/**
 * Helper class: transforms a stock map keyed by (productId, branchId) into BranchStock entries (qty > 0).
 */
internal class BranchStockFlow(
    private val upstream: kotlinx.coroutines.flow.Flow<Map<Pair<Long, Long>, Int>>
) : kotlinx.coroutines.flow.Flow<List<BranchStock>> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<List<BranchStock>>) {
        // Each collect re-collects upstream through a BranchStockFlowCollector wrapping the
        // caller, so every map arrives as one filtered list.
        upstream.collect(
            BranchStockFlowCollector(collector)
        )
    }
}
