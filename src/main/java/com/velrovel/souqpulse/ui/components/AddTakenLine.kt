/*
 * A no-argument action that adds one unit of a product to the shared taken list, merging by
 * product id, then clears the search query.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.velrovel.souqpulse.domain.model.Product

internal class AddTakenLine(
    private val taken: SnapshotStateList<TakenLine>,
    private val product: Product,
    private val queryState: MutableState<String>
) : () -> Unit {

    override fun invoke() {
        val old =
            taken.firstOrNull { it.product.id == product.id }
        // Matching is by id, so this action never creates a second line for the same product.
        if (old != null) {
            old.qty = old.qty + 1
        } else {
            taken.add(TakenLine(product, 1, product.price))
        }
        queryState.value = ""
    }

}
