/*
 * Immutable record of one subscription's plan, dates, state, currency and its Renewal items.
 */
package com.velrovel.souqpulse.utils

data class SubscriptionHistoryInfo(
    val plan: String,
    val packageName: String,
    val start: String,
    val end: String,
    val state: String,
    val daysLeft: Int?,
    val registered: String,
    val currency: String,
    val items: List<Renewal>,
    val fetchedAt: String = ""
)
