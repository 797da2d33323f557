package com.velrovel.souqpulse.presentation.viewmodel

import kotlinx.coroutines.flow.first

/** Suspends until the UI state's cart holds the product with [productId]. */
internal suspend fun PosViewModel.firstQuickSaleState(
    productId: Long,
): PosUiState = _uiState.first { s -> s.cartItems.any { it.product.id == productId } }
