/*
 * Sorts OtherItemsStore sales by id, largest first.
 */
package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.utils.OtherItemsStore

// Orders sales by id, highest first
internal class SaleIdDescendingComparator : Comparator<OtherItemsStore.Sale> {
    override fun compare(a: OtherItemsStore.Sale, b: OtherItemsStore.Sale): Int {
        // The arguments are swapped to reverse the order, so id 9 sorts before id 4, and equal ids
        // give 0.
        return compareValues(b.id, a.id)
    }
}
