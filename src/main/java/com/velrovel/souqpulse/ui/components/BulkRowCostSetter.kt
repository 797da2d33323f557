/*
 * Stores an edited text value into one bulk row's cost field.
 */
package com.velrovel.souqpulse.ui.components

class BulkRowCostSetter(private val r: BulkRow) : (String) -> Unit {
     override fun invoke(it: String) { r.cost = it }
}
