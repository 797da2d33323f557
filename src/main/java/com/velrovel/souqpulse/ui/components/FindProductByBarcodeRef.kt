/*
 * Returns findProductByBarcode as a suspending function value that maps a barcode string to a
 * Product.
 */
package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.domain.model.Product
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel

internal fun PosViewModel.findProductByBarcodeRef(): suspend (String) -> Product? = ::findProductByBarcode
