/*
 * Maps every product entity list from upstream into domain products and emits the result to the
 * wrapped collector.
 */
package com.velrovel.souqpulse.data.repository

import com.velrovel.souqpulse.data.local.entity.ProductEntity
import com.velrovel.souqpulse.data.mapper.toDomain
import com.velrovel.souqpulse.domain.model.Product
import kotlinx.coroutines.flow.FlowCollector

class GetAllProductsCollector(
    private val downstream: FlowCollector<List<Product>>
) : FlowCollector<List<ProductEntity>> {
    override suspend fun emit(value: List<ProductEntity>) {
        // The downstream list has one product per entity, in the same order.
        downstream.emit(value.map { it.toDomain() })
    }
}
