/*
 * Orders staff entries by millis in descending order by swapping the operands passed to compareTo.
 */
package com.velrovel.souqpulse.utils

class StaffEntryMillisDescendingComparator : Comparator<AuthManager.StaffEntry> {
    override fun compare(a: AuthManager.StaffEntry, b: AuthManager.StaffEntry): Int = b.millis.compareTo(a.millis)
}
