/*
 * Comparator for sorting pairs of any key by how many wanted items each pair holds.
 */
package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.utils.WantedItem

// Orders pairs by the size of their item list, largest first.
class WantedItemsListSizeComparator<T> : Comparator<Pair<T, List<WantedItem>>> {
    /**
     * The arguments are swapped, so for sizes 2 in a and 5 in b the result is 1 and b sorts first.
     */
    override fun compare(
        a: Pair<T, List<WantedItem>>,
        b: Pair<T, List<WantedItem>>
    ) = b.second.size.compareTo(a.second.size)

}
