/*
 * Removes a leftover bill discount once the cart is empty.
 */
package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.presentation.viewmodel.PosUiState
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel

internal suspend fun clearBillDiscountIfEmpty(
    cartEmpty: Boolean,
    uiState: PosUiState,
    viewModel: PosViewModel
) {
    // setBillDiscount is called only when a discount exists, so an already clear empty cart
    // triggers no update.
    if (cartEmpty && uiState.billDiscount != null) viewModel.setBillDiscount(null)
}
