/*
 * Returns a suspending lambda, so it must be invoked inside a coroutine; it yields the Product
 * from PosViewModel.findProductByBarcode, or null.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.Composable
import com.velrovel.souqpulse.domain.model.Product
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel

@Composable
internal fun FindProductByBarcodeFromDashboard(viewModel: PosViewModel): suspend (String) -> Product? {
    return { barcode -> viewModel.findProductByBarcode(barcode) }
}
