/*
 * Writes an edited text value into one bulk row's stock field.
 */
package com.velrovel.souqpulse.ui.components

class BulkRowStockSetter(private val r: BulkRow) : (String) -> Unit {
     override fun invoke(it: String) { r.stock = it }
}
