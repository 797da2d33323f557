/*
 * Looks up a product by its barcode through the view model's repository.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.domain.model.Product

internal suspend fun PosViewModel.newShopBarcodeProduct(code: String): Product? = 
    repository.getProductByBarcode(code)
