/*
 * Ranks due entries by timestamp string, greatest first; equal timestamps compare as zero.
 */
package com.velrovel.souqpulse.domain.model

class DueBookHistoryWithComparator : Comparator<DueEntry> {
    override fun compare(a: DueEntry, b: DueEntry): Int {
        val aDate = a.timestamp
        val bDate = b.timestamp
        return compareValues(bDate, aDate)
    }
}
