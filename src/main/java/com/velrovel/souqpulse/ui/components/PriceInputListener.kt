/*
 * Takes typed price text for one product and stores it in the shared map. It also resets the
 * percentage to zero, so a typed price replaces a computed discount.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.velrovel.souqpulse.domain.model.Product

internal class PriceInputListener(
    private val priceText: SnapshotStateMap<Long, String>,
    private val product: Product,
    private val pctState: MutableState<Int>,
) : (String) -> Unit {

    override fun invoke(v: String) {
        // Text longer than ten characters, or with anything but digits, dots and commas, is
        // dropped, and the previous text stays. Empty text passes the check.
        if (v.length <= 10 && v.all { it.isDigit() || it == '.' || it == ',' }) {
            priceText[product.id] = v
            pctState.value = 0
        }
    }
}
