package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.domain.model.Product
import kotlinx.coroutines.flow.first

/**
 * Waits until the UI state holds the NEW cart line for this weighed product — the one
 * whose id wasn't there before.
 */
suspend fun PosViewModel.awaitScaleLine(scaleProduct: Product, before: Set<Long>): PosUiState =
    _uiState.first { matchesScaledLine(it, scaleProduct, before) }
