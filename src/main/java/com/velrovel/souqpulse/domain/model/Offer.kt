/*
 * Offer holds a dated promotion and its product lines, and decides whether it runs on a given day
 * by parsing its ISO date strings on each call.
 */
package com.velrovel.souqpulse.domain.model

import java.time.LocalDate

/**
 * A promotional offer that runs from [startDate] to [endDate], made of one or more
 * product lines. Each line carries its own [OfferLine.oldPrice]/[OfferLine.offerPrice].
 */
data class Offer(
    val id: Long = 0,
    val title: String,
    val titleAr: String = "",
    val startDate: String,   // ISO yyyy-MM-dd
    val endDate: String,     // ISO yyyy-MM-dd
    val items: List<OfferLine>,
    val template: String = "SALE",   // SALE | CLEAN | EID
    val size: String = "POST",       // POST | STORY
    val active: Boolean = true,
    val createdAt: String = "",
    val createdBy: String = ""
) {
    /** True if [day] falls inside the run window and the offer is enabled. */
    fun runsOn(day: LocalDate): Boolean {
        if (!active) return false
        // A start or end date that fails to parse makes the offer run on no day instead of
        // throwing.
        val start = runCatching { LocalDate.parse(startDate) }.getOrNull() ?: return false
        val end = runCatching { LocalDate.parse(endDate) }.getOrNull() ?: return false
        // Both ends are inclusive, so a window that starts and ends on the same day runs only that
        // day, and an end before the start runs on no day.
        return !day.isBefore(start) && !day.isAfter(end)
    }

    companion object {
        /**
         * These hold the same codes noted beside template and size.
         */
        val TEMPLATES = listOf("SALE", "CLEAN", "EID")
        val SIZES = listOf("POST", "STORY")
    }
}
