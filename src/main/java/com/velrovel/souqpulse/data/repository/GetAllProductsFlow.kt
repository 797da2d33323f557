/*
 * Presents a source flow of product entity lists as a flow of domain product lists.
 */
package com.velrovel.souqpulse.data.repository

import com.velrovel.souqpulse.data.local.entity.ProductEntity
import com.velrovel.souqpulse.domain.model.Product
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class GetAllProductsFlow(
    private val source: Flow<List<ProductEntity>>
) : Flow<List<Product>> {
    override suspend fun collect(collector: FlowCollector<List<Product>>) {
        // Suspends until the source completes, since each source emission is forwarded through the
        // wrapper before the next.
        source.collect(GetAllProductsCollector(collector))
    }
}
