/*
 * Orders Attendance.Punch values by time, earliest first, through compareValues, which places null
 * first.
 */
package com.velrovel.souqpulse.utils

import kotlin.comparisons.compareValues

class AttendanceSummarizeComparator<T> : Comparator<Attendance.Punch> {

    override fun compare(a: Attendance.Punch, b: Attendance.Punch): Int {
        return compareValues(a.time, b.time)
    }

}
