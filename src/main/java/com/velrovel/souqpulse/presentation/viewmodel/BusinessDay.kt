/*
 * Works out whether the current wall-clock time falls inside a daily open window, and how many
 * whole minutes remain until it next opens or closes. Windows that cross midnight wrap around
 * 86400 seconds, and left formats the minute count for display.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import java.util.Calendar

/** Business-day window math. [offsetMs] is the close time converted to milliseconds. */
object BusinessDay {
    /**
     * Volatile so a write on one thread is seen by other threads reading offsetMs.
     */
    @Volatile var closeMinutes: Int = 0      // close time as minutes-of-day
    val offsetMs: Long get() = closeMinutes * 60_000L

    /** (isOpen, minutes-until-next-flip). CLOSED shows the time to OPEN, OPEN shows time to CLOSE. */
    fun status(openMin: Int, closeMin: Int, nowMs: Long = System.currentTimeMillis()): Pair<Boolean, Int> {
        val c = Calendar.getInstance().apply { timeInMillis = nowMs }
        val nowSec = c.get(Calendar.HOUR_OF_DAY) * 3600 + c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND)
        val o = openMin * 60; val cl = closeMin * 60
        // Equal open and close times count as always open. When open is later than close, the
        // window crosses midnight: open 1320 with close 120 is open at 23:30 and at 01:00.
        val open = if (o == cl) true else if (o < cl) nowSec in o until cl else (nowSec >= o || nowSec < cl)
        val target = if (open) cl else o
        // The double modulo keeps the gap in 0..86399 even when the target is earlier than now,
        // e.g. target 3600 at now 82800 gives 7200.
        var left = ((target - nowSec) % 86400 + 86400) % 86400            // seconds
        var m = (left + 59) / 60                                          // ceil to minutes
        if (m == 0 && left > 0) m = 1                                     // never round a second up to 0
        return open to m
    }

    /**
     * For example, 125 gives "2h 05m" and 45 gives "45m".
     */
    fun left(minutes: Int): String = if (minutes >= 60) "${minutes / 60}h ${(minutes % 60).toString().padStart(2, '0')}m" else "${minutes}m"
}
