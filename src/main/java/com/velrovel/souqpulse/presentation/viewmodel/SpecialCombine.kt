/*
 * Combines the given flows into one PosUiState flow. Whenever any source emits, the latest value
 * of every flow is gathered into an array from SpecialCombineArray and passed to
 * SpecialCombineTransform. As with combine, nothing is emitted until every flow has emitted at
 * least once.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.velrovel.souqpulse.presentation.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.combineInternal

class SpecialCombine(private val flows: Array<Flow<Any?>>) : Flow<PosUiState> {
    /**
     * Every collect starts its own combine run, so collecting twice subscribes to all the source
     * flows twice.
     */
    override suspend fun collect(collector: FlowCollector<PosUiState>) {
        // combineInternal is library-internal, hence the file-level suppression
        collector.combineInternal(
            flows,
            SpecialCombineArray(flows),
            SpecialCombineTransform()
        )
    }
}
