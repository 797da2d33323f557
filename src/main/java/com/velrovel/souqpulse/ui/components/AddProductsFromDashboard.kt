/*
 * Returns a lambda passing a whole list of ProductInput to PosViewModel.addProducts in one call,
 * rather than one call per item.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.Composable
import com.velrovel.souqpulse.domain.model.ProductInput
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel

@Composable
internal fun AddProductsFromDashboard(viewModel: PosViewModel): (List<ProductInput>) -> Unit {
    return { inputs -> viewModel.addProducts(inputs) }
}
