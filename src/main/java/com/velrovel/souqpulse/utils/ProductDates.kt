/*
 * Turns stored expiry text into day counts and flags. parse feeds daysToExpiry, which isExpired
 * and isExpiringSoon both call. Blank or unparsable dates make each check false.
 */
package com.velrovel.souqpulse.utils

import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * Pure date helpers for expiry tracking on products.
 */
object ProductDates {

    /** Parses an ISO "YYYY-MM-DD" date, or null when the text is blank/invalid. */
    fun parse(text: String): LocalDate? {
        if (text.isBlank()) return null
        return try {
            LocalDate.parse(text.trim())
        } catch (_: Exception) {
            null
        }
    }

    /** Whole days until expiry (negative = already expired), or null when the date can't be parsed. */
    fun daysToExpiry(expiryDate: String, today: LocalDate = LocalDate.now()): Long? {
        val expiry = parse(expiryDate) ?: return null
        // Counts from today to expiry, so an expiry two days ahead gives 2 and one day ago gives
        // -1.
        return ChronoUnit.DAYS.between(today, expiry)
    }

    /** True when the expiry date is already in the past (no date = never expired). */
    fun isExpired(expiryDate: String, today: LocalDate = LocalDate.now()): Boolean {
        val days = daysToExpiry(expiryDate, today) ?: return false
        return days < 0
    }

    /** True when the product expires today or within [days] days (not yet expired). */
    fun isExpiringSoon(expiryDate: String, days: Long = 30, today: LocalDate = LocalDate.now()): Boolean {
        val d = daysToExpiry(expiryDate, today) ?: return false
        // Inclusive range: with days 30, results 0 through 30 pass, so expiring today counts but
        // already-expired -1 does not.
        return d in 0..days
    }
}
