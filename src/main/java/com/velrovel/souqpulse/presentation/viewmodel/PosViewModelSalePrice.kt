/*
 * The price a product sells at: the cheapest price of the offers running today (OfferStore), else
 * its shelf price. addToCartAtSalePrice puts a sold product into the cart at that price.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.domain.model.Product
import com.velrovel.souqpulse.utils.OfferStore

/** Adds [quantity] of [product] to the cart; an offer price goes in as the line's price and merges with a line already at it. */
suspend fun PosViewModel.addToCartAtSalePrice(product: Product, quantity: Int = 1) {
    val offer = OfferStore.priceFor(product.id)
    repository.addToCart(product.id, quantity, offer, mergeSamePrice = offer != null)
}
