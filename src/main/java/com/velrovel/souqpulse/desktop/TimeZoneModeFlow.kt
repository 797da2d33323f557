/*
 * Turns a stream of UI states into a stream of the time-zone mode setting, with one value per
 * state.
 */
package com.velrovel.souqpulse.desktop

import com.velrovel.souqpulse.presentation.viewmodel.PosUiState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class TimeZoneModeFlow(private val source: Flow<PosUiState>) : Flow<String?> {
    /**
     * There is no dedup, so the same mode is emitted again for each new state.
     */
    override suspend fun collect(collector: FlowCollector<String?>) = source.collect { state ->
        collector.emit(state.settings.timeZoneMode)
    }
}
