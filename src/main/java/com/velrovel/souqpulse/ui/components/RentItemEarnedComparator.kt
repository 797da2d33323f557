/*
 * Orders rent items by the amount ctx.earned returns for their ids.
 */
package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.domain.model.RentItem
import kotlin.comparisons.compareValues

/** Items by earned amount, highest first. */
internal class RentItemEarnedComparator(private val ctx: RentCtx) : Comparator<RentItem> {
    /**
     * ctx.earned is looked up for both items on every comparison.
     */
    override fun compare(a: RentItem, b: RentItem) = compareValues(ctx.earned(b.id), ctx.earned(a.id))
}
