/*
 * Quick items at the till: a quick item is sold as a service line (barcode from its name, no stock
 * to count), and the sale that rings it up records its cost in QuickSaleStore through putQuickSale.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.domain.model.CartItem
import com.velrovel.souqpulse.domain.model.Product
import com.velrovel.souqpulse.domain.model.ServiceCharges
import com.velrovel.souqpulse.utils.CurrencyUtils
import com.velrovel.souqpulse.utils.QuickItem
import com.velrovel.souqpulse.utils.QuickItemsStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Puts one [item] in the cart at [price] (its own price unless given), with its note on the line. */
suspend fun PosViewModel.addQuickItem(item: QuickItem, price: Double = item.price) {
    val name = item.name.trim()
    val code = ServiceCharges.barcodeFor(name)
    val amount = CurrencyUtils.round3(price)
    val product = repository.getProductByBarcode(code) ?: Product(
        barcode = code, name = name, price = amount, category = ServiceCharges.CATEGORY,
        stockQuantity = ServiceCharges.UNLIMITED_STOCK, costPrice = item.cost,
        vatPercent = settings.value.vatRatePercent,
    ).let { it.copy(id = repository.addProduct(it)) }
    repository.addToCart(product.id, 1, customUnitPrice = amount, mergeSamePrice = true)
    if (item.note.isNotBlank()) {
        val line = firstQuickSaleState(product.id).cartItems.last { it.product.id == product.id }
        if (line.note.isBlank()) repository.updateCartItemNote(line.id, item.note)
    }
}

/** Barcode → unit cost of the cart's quick-item lines, as putQuickSale stores them for the sale. */
internal suspend fun quickSaleCosts(items: List<CartItem>): Map<String, Double> {
    val quick = items.filter { ServiceCharges.isService(it.product) }
    if (quick.isEmpty()) return emptyMap()
    val costs = withContext(Dispatchers.IO) { QuickItemsStore.list() }
        .associate { ServiceCharges.barcodeFor(it.name) to it.cost }
    return quick.mapNotNull { line -> costs[line.product.barcode]?.let { line.product.barcode to it } }.toMap()
}
