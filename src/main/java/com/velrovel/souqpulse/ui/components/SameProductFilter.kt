/*
 * A predicate that matches offer lines belonging to one product, comparing only product ids.
 */
package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.domain.model.OfferLine
import com.velrovel.souqpulse.domain.model.Product

internal class SameProductFilter(
    private val product: Product,
) : (OfferLine) -> Boolean {

    override fun invoke(it: OfferLine): Boolean = it.productId == product.id
}
