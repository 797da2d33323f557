/*
 * Turns an untyped upstream flow into nested Long-keyed maps by collecting it through
 * SpecialMapCollector. Each collect starts a new upstream collection.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SpecialMap(private val upstream: Flow<Any?>) : Flow<Map<Long, Map<Long, Int>>> {
    override suspend fun collect(collector: FlowCollector<Map<Long, Map<Long, Int>>>) {
        upstream.collect(SpecialMapCollector(collector))
    }
}
