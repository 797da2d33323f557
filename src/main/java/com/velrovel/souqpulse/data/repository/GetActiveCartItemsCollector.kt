/*
 * Turns each list of cart rows with product from an upstream flow into domain cart items and
 * passes it to the wrapped collector.
 */
package com.velrovel.souqpulse.data.repository

import com.velrovel.souqpulse.data.local.entity.CartItemWithProduct
import com.velrovel.souqpulse.data.mapper.toDomain
import com.velrovel.souqpulse.domain.model.CartItem
import kotlinx.coroutines.flow.FlowCollector

class GetActiveCartItemsCollector(
    private val downstream: FlowCollector<List<CartItem>>
) : FlowCollector<List<CartItemWithProduct>> {
    override suspend fun emit(value: List<CartItemWithProduct>) {
        // Order and size are kept, and an empty list is still sent downstream.
        downstream.emit(value.map { it.toDomain() })
    }
}
