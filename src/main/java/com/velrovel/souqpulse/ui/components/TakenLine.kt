/*
 * Holds a product whose quantity and price are backed by Compose snapshot state, so composables
 * reading qty or price recompose when either is reassigned.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

import com.velrovel.souqpulse.domain.model.Product

/** A product line with observable quantity and price. */
internal class TakenLine(val product: Product, qty: Int, price: Double) {
    var qty by mutableIntStateOf(qty)
    var price by mutableDoubleStateOf(price)
}
