/*
 * Returns a lambda forwarding a product id and its new ProductInput to PosViewModel.updateProduct,
 * keeping the same argument order.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.Composable
import com.velrovel.souqpulse.domain.model.ProductInput
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel

@Composable
internal fun UpdateProductFromDashboard(viewModel: PosViewModel): (Long, ProductInput) -> Unit {
    return { id, input -> viewModel.updateProduct(id, input) }
}
