/*
 * Adds a product to the chosen offer lines or removes it, keeping the per-product price text map
 * in step with the list. The on flag picks the direction.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.velrovel.souqpulse.domain.model.OfferLine
import com.velrovel.souqpulse.domain.model.Product

import java.util.Locale

internal class ToggleProductAction(
    private val on: Boolean,
    private val chosen: SnapshotStateList<OfferLine>,
    private val priceText: SnapshotStateMap<Long, String>,
    private val product: Product,
    private val pctState: MutableState<Int>,
) : () -> Unit {

    override fun invoke() {
        if (on) {
            // Every line with this id is removed, so duplicates go too, and the price text entry
            // is dropped with them.
            chosen.removeAll { it.productId == product.id }
            priceText.remove(product.id)
        } else {
            val old = product.price
            // A percentage above zero applies offerPriceFor to the shelf price. Zero or a negative
            // value keeps the old price as the offer price.
            val discounted = if (pctState.value > 0) offerPriceFor(old, pctState.value) else old
            chosen.add(
                OfferLine(
                    productId = product.id,
                    barcode = product.barcode,
                    name = product.nameEn.ifBlank { product.name },
                    nameAr = product.nameAr,
                    oldPrice = old,
                    offerPrice = discounted,
                ),
            )
            // Three decimals in Locale.US always give a dot separator, so 1.5 is stored as
            // "1.500".
            priceText[product.id] = "%.3f".format(Locale.US, discounted)
        }
    }
}
