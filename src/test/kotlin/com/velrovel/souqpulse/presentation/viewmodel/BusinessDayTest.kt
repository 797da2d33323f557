/*
 * Checks day bounds and report ranges under BusinessDay.closeMinutes, the time of day at which a
 * business day ends. That setting is shared, so any test may change it and reset() sets it back to
 * 0 afterwards. The `at` helper builds local times within one fixed month, so the expected values
 * can be written as day, hour and minute.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import java.util.Calendar
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class BusinessDayTest {
    /**
     * clear() zeroes the seconds and milliseconds, so results can be compared for exact equality.
     */
    private fun at(day: Int, hour: Int, minute: Int = 0): Long = Calendar.getInstance().apply {
        clear(); set(2026, Calendar.MARCH, day, hour, minute)
    }.timeInMillis

    @AfterTest
    fun reset() { BusinessDay.closeMinutes = 0 }

    @Test
    fun dayBoundsFollowTheCloseTime() {
        BusinessDay.closeMinutes = 0
        assertEquals(at(10, 0), startOfDay(at(10, 5)))
        // The end of a day is the next day's start minus 1 ms.
        assertEquals(at(11, 0) - 1, endOfDay(at(10, 23, 59)))

        // With the day closing at 06:00, 05:00 still belongs to the day before.
        BusinessDay.closeMinutes = 6 * 60
        // With closeMinutes 360, 05:00 on the 10th falls before the 06:00 close, so its day began
        // at 06:00 on the 9th and ends 1 ms before 06:00 on the 10th.
        assertEquals(at(9, 6), startOfDay(at(10, 5)))
        assertEquals(at(10, 6) - 1, endOfDay(at(10, 5)))
        assertEquals(at(10, 6), startOfDay(at(10, 7)))
    }

    @Test
    fun reportPeriodsStartWhereTheirRulesSay() {
        val day = 24L * 60 * 60 * 1000
        // Taken before the call, so together with a later reading it brackets the "now" that the
        // call used.
        val before = System.currentTimeMillis()
        val (todayStart, todayEnd) = reportPeriodRange(SalesReportPeriod.TODAY, 0L to 0L)
        assertEquals(startOfDay(before), todayStart)
        assertEquals(Long.MAX_VALUE, todayEnd)

        // Without a close time, three days is a plain 72-hour window.
        val plain = reportPeriodRange(SalesReportPeriod.DAYS_3, 0L to 0L).first
        // Time moves during the call, so only a window can be checked, not one exact instant.
        assertTrue(plain in before - 3 * day..System.currentTimeMillis() - 3 * day)

        BusinessDay.closeMinutes = 6 * 60
        // With a close time set, DAYS_3 starts at the current business day's start minus two days,
        // covering today and the two days before it.
        assertEquals(startOfDay(System.currentTimeMillis()) - 2 * day,
            reportPeriodRange(SalesReportPeriod.DAYS_3, 0L to 0L).first)
        // CUSTOM returns the given pair unchanged.
        assertEquals(5L to 9L, reportPeriodRange(SalesReportPeriod.CUSTOM, 5L to 9L))
    }

    @Test
    fun openWindowWrapsPastMidnight() {
        // Open 22:00, close 02:00: open at 23:30 with 150 minutes left, closed at 12:00.
        assertEquals(true to 150, BusinessDay.status(22 * 60, 2 * 60, at(10, 23, 30)))
        assertEquals(false to 600, BusinessDay.status(22 * 60, 2 * 60, at(10, 12)))
        // 125 minutes prints as hours, then minutes padded to two digits.
        assertEquals("2h 05m", BusinessDay.left(125))
    }
}
