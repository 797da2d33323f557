/*
 * Sells a weighed item from a scale barcode: ParsedScaleBarcode.parse reads the code, the product is
 * found by its PLU, and its new cart line is priced from the weight or the price the code carries.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.utils.CurrencyUtils
import com.velrovel.souqpulse.utils.OfferStore
import com.velrovel.souqpulse.utils.ParsedScaleBarcode

/** Adds the product a scale [code] names; false when the code matches no prefix or no product. */
suspend fun PosViewModel.addScaledItem(code: String): Boolean {
    val state = _uiState.value
    val scaled = ParsedScaleBarcode.parse(code, state.settings) ?: return false
    val product = repository.getProductByBarcodeAt(scaled.productPlu, _activeBranchId.value)
        ?: repository.getProductByBarcodeAt(scaled.alternativePlu, _activeBranchId.value) ?: return false
    val before = state.cartItems.map { it.id }.toSet()
    // A custom price always opens a new line, so each weighing keeps its own line.
    repository.addToCart(product.id, 1, OfferStore.priceFor(product.id) ?: product.price)
    val line = awaitScaleLine(product, before).cartItems.first { it.product.id == product.id && it.id !in before }
    repository.updateCartItemPrice(line.id, CurrencyUtils.round3(if (scaled.isWeightInKg) line.unitPrice * scaled.embeddedValue else scaled.embeddedValue))
    return true
}
