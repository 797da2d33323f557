/*
 * Adapts an untyped collector. Each value is cast to a list of BranchStockCalc.Row, turned into a
 * nested Long-keyed map by BranchStockCalc.index, and emitted downstream.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.domain.model.BranchStock
import com.velrovel.souqpulse.domain.model.BranchStockCalc

import kotlinx.coroutines.flow.FlowCollector

class SpecialMapCollector(private val collector: FlowCollector<Map<Long, Map<Long, Int>>>) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // A value that is not a List throws ClassCastException here, and the element types are not
        // checked at this point.
        val list = value as List<BranchStock>
        collector.emit(BranchStockCalc.index(list))
    }
}
