/*
 * Sorts due entries by their timestamp text, with the greatest string first.
 */
package com.velrovel.souqpulse.domain.model

class DueBookHistoryComparator : Comparator<DueEntry> {
    override fun compare(a: DueEntry, b: DueEntry): Int {
        val aDate = a.timestamp
        val bDate = b.timestamp


        // The arguments are swapped to reverse the order, and the text comparison puts "9" before
        // "10".
        return compareValues(bDate, aDate)
    }
}
