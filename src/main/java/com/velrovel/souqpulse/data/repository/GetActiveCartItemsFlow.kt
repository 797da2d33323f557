/*
 * Exposes a source flow of cart rows as a flow of domain cart items, using the matching collector
 * to convert each list.
 */
package com.velrovel.souqpulse.data.repository

import com.velrovel.souqpulse.data.local.entity.CartItemWithProduct
import com.velrovel.souqpulse.domain.model.CartItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class GetActiveCartItemsFlow(
    private val source: Flow<List<CartItemWithProduct>>
) : Flow<List<CartItem>> {
    override suspend fun collect(collector: FlowCollector<List<CartItem>>) {
        // Every collect call subscribes to the source again with a fresh wrapper, so each
        // collector gets its own mapping.
        source.collect(GetActiveCartItemsCollector(collector))
    }
}
