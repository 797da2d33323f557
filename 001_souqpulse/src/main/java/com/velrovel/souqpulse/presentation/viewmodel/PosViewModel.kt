/*
 * Turns timestamps into business-day bounds and report periods into millisecond ranges. startOfDay
 * wraps calendarMidnight in the BusinessDay offset, and endOfDay builds on startOfDay.
 * reportPeriodRange picks a start for each period and leaves the end open at Long.MAX_VALUE,
 * except for CUSTOM.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import java.util.Calendar

import kotlin.Pair

fun calendarMidnight(millis: Long): Long {
    // Calendar.getInstance uses the device's default time zone, so midnight here is local
    // midnight.
    val cal = Calendar.getInstance()
    cal.timeInMillis = millis
    cal.set(Calendar.HOUR_OF_DAY, 0)
    cal.set(Calendar.MINUTE, 0)
    cal.set(Calendar.SECOND, 0)
    cal.set(Calendar.MILLISECOND, 0)
    return cal.timeInMillis
}

// The business day starts at the configured offset: shift back by the offset, take that calendar
// midnight, then shift forward again. An offset of 0 gives plain midnight.
fun startOfDay(millis: Long): Long {
    val off = BusinessDay.offsetMs
    return calendarMidnight(millis - off) + off
}

fun endOfDay(millis: Long): Long {
    // Adds a fixed 24 hours minus 1 ms, so the result is the last millisecond before the next day
    // start. For example, a 06:00 start ends at 05:59:59.999 the next day.
    return startOfDay(millis) + 24L * 60 * 60 * 1000 - 1
}

fun reportPeriodRange(period: SalesReportPeriod, custom: Pair<Long, Long>): Pair<Long, Long> {
    val now = System.currentTimeMillis()
    return when (period) {
        SalesReportPeriod.TODAY -> startOfDay(now) to Long.MAX_VALUE
        // With a close time set, the last 3 business days (today + last 2) start at the shifted
        // day start; otherwise this is a plain 72-hour window.
        SalesReportPeriod.DAYS_3 -> (if (BusinessDay.closeMinutes > 0)
            startOfDay(now) - 2L * 24L * 60 * 60 * 1000
        else now - 3L * 24L * 60 * 60 * 1000) to Long.MAX_VALUE
        // Month and year are rolling windows of 30 and 365 days back from now, not calendar
        // boundaries.
        SalesReportPeriod.MONTH_1 -> now - 30L * 24 * 60 * 60 * 1000 to Long.MAX_VALUE
        SalesReportPeriod.YEAR_1 -> now - 365L * 24 * 60 * 60 * 1000 to Long.MAX_VALUE
        SalesReportPeriod.ALL_TIME -> 0L to Long.MAX_VALUE
        // The caller's range is returned unchanged.
        SalesReportPeriod.CUSTOM -> custom
    }
}
