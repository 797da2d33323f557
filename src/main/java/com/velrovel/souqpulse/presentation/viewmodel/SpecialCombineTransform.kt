/*
 * The combine step's transform: each gathered array of source values becomes one PosUiState
 * through combinePosUiState.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import kotlinx.coroutines.flow.FlowCollector

fun SpecialCombineTransform(): suspend FlowCollector<PosUiState>.(Array<Any?>) -> Unit = { combinePosUiState(it) }
