/*
 * Writes an edited text value into one bulk row's price field.
 */
package com.velrovel.souqpulse.ui.components

class BulkRowPriceSetter(private val r: BulkRow) : (String) -> Unit {
     override fun invoke(it: String) { r.price = it }
}
