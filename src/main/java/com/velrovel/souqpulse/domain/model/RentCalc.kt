/*
 * Prices a rental by elapsed hours and charges late fees by hours overdue, with results rounded to
 * three decimals by round3. When one rate is zero or less, it is taken from the other: the day
 * rate is 24 times the hour rate, and the hour rate is the day rate over 24.
 */
package com.velrovel.souqpulse.domain.model

import kotlin.math.ceil
import kotlin.math.min

/** Rental price + late fee from the item's day/hour rates. */
object RentCalc {
    /** Late fee is charged at this multiple of the normal hour rate. */
    const val LATE_FACTOR = 1.5

    /** Charge for a rental of [hours] total: full days at the day rate plus the remaining hours. */
    fun price(item: RentItem, hours: Long): Double {
        val h = hours.coerceAtLeast(1)
        val days = h / 24
        val rest = h - days * 24
        val dayRate = if (item.dayRate > 0) item.dayRate else item.hourRate * 24
        val hourRate = if (item.hourRate > 0) item.hourRate else dayRate / 24
        // The leftover hours never cost more than a full day: with day rate 10 and hour rate 1, 30
        // hours gives 10 + 6 = 16, and 44 hours gives 10 + min(20, 10) = 20.
        val remainder = min(rest * hourRate, dayRate)
        return round3(days * dayRate + remainder)
    }

    /** Late fee for being [lateMs] past the due time — hours (rounded up) at the late rate. */
    fun lateFee(item: RentItem, lateMs: Long): Double {
        if (lateMs <= 0) return 0.0
        // Any part of an hour counts as a whole hour: 90 minutes is 1.5, rounded up to 2 hours, so
        // at hour rate 1 the fee is 2 × 1 × 1.5 = 3.0.
        val h = ceil(lateMs / 3_600_000.0)
        val hourRate = if (item.hourRate > 0) item.hourRate else item.dayRate / 24
        return round3(h * hourRate * LATE_FACTOR)
    }

    fun round3(v: Double): Double = Math.round(v * 1000) / 1000.0
}
