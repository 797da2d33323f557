/*
 * Sorts by millis with larger values first, because the arguments to compareValues are swapped.
 */
package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.utils.AuthManager

/** Newest staff entries first. */
internal class StaffEntryMillisDescending : Comparator<AuthManager.StaffEntry> {
    override fun compare(a: AuthManager.StaffEntry, b: AuthManager.StaffEntry) =
        compareValues(b.millis, a.millis)
}
