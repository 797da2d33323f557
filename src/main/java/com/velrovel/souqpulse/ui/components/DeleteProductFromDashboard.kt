/*
 * Returns a lambda forwarding a product id to PosViewModel.deleteProduct, with no confirmation
 * step here.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.Composable
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel

@Composable
internal fun DeleteProductFromDashboard(viewModel: PosViewModel): (Long) -> Unit {
    return { id -> viewModel.deleteProduct(id) }
}
