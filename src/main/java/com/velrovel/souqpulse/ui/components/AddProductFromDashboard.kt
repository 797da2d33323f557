/*
 * Returns a lambda that hands a single ProductInput to PosViewModel.addProduct; a new lambda is
 * built on every recomposition.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.Composable
import com.velrovel.souqpulse.domain.model.ProductInput
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel

@Composable
internal fun AddProductFromDashboard(viewModel: PosViewModel): (ProductInput) -> Unit {
    return { input -> viewModel.addProduct(input) }
}
