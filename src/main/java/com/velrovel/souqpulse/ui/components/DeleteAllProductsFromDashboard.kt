/*
 * Returns a no-argument lambda that calls PosViewModel.deleteAllProducts; the lambda itself asks
 * for no confirmation.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.Composable
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel

@Composable
internal fun DeleteAllProductsFromDashboard(viewModel: PosViewModel): () -> Unit {
    return { viewModel.deleteAllProducts() }
}
