/*
 * Builds a short cart label from a product name and quantity.
 */
package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.domain.model.CartItem

internal object CartItemLabel : (CartItem) -> CharSequence {
    override fun invoke(item: CartItem): CharSequence {
        // Only the text before the first " / " is kept, so "Tea / 500g" with quantity 3 becomes
        // "Tea ×3".
        return item.product.name.substringBefore(" / ") + " ×" + item.quantity
    }
}
