/*
 * Turns a stream of UI states into a cold stream of the logo path; each collect starts a new
 * collection of source.
 */
package com.velrovel.souqpulse.desktop

import com.velrovel.souqpulse.presentation.viewmodel.PosUiState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps each [PosUiState] of [source] to the store logo path from its settings. */
internal class StoreLogoPathFlow(private val source: Flow<PosUiState>) : Flow<String?> {
    /**
     * Every state emits, even when the path is unchanged.
     */
    override suspend fun collect(collector: FlowCollector<String?>) = source.collect { state ->
        collector.emit(state.settings.storeLogoPath)
    }
}
