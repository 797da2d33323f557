/*
 * Makes a stock entity flow usable as a domain stock flow by wrapping each collector in
 * BranchStockMapCollector, so conversion happens per emission.
 */
package com.velrovel.souqpulse.data.repository

import com.velrovel.souqpulse.data.local.entity.BranchStockEntity
import com.velrovel.souqpulse.domain.model.BranchStock
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class BranchStockMapFlow(
    private val source: Flow<List<BranchStockEntity>>
) : Flow<List<BranchStock>> {
    override suspend fun collect(collector: FlowCollector<List<BranchStock>>) =
        source.collect(BranchStockMapCollector(collector))
}
