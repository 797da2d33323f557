/*
 * Compares pairs only by their Double second element.
 */
package com.velrovel.souqpulse.ui.components

import kotlin.comparisons.compareValues

/** Pairs by their value, highest first. */
internal class PairAmountDescending : Comparator<Pair<*, Double>> {
    /**
     * Swapped arguments give descending order, so 9.0 sorts before 2.5.
     */
    override fun compare(a: Pair<*, Double>, b: Pair<*, Double>) = compareValues(b.second, a.second)
}
