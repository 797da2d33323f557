/*
 * Records one purchase of used goods from a seller, with their ID document and photos, the bought
 * items, payment and return state. Blank strings mean absent, and the computed properties replace
 * them with fallbacks such as a shaped number or the legacy cash flag.
 */
package com.velrovel.souqpulse.domain.model

import java.util.Locale

/**
 * With a blank remote number, id 7 shows as UB-0007; Locale.US keeps the digits ASCII whatever the
 * device locale.
 */
data class UsedBuy(
    val id: Long = 0,
    val createdAt: String = "",
    val sellerName: String = "",
    val sellerPhone: String = "",
    val idType: String = UsedBuyIdTypes.CIVIL_ID,
    val idNumber: String = "",
    val nationality: String = "",
    val address: String = "",
    val idFrontPath: String = "",
    val idBackPath: String = "",
    val items: List<UsedBuyItem> = emptyList(),
    val note: String = "",
    /**
     * Legacy flag: true when paid in cash. Only read through [way]
     * when [payWay] is blank.
     */
    val paidFromCash: Boolean = true,
    val boughtBy: String = "",
    /** Remote-assigned number (empty = shaped from id). */
    val remoteNumber: String = "",
    /** Path of the seller signature image ("" if not captured). */
    val signaturePath: String = "",
    /** Photos of the bought items (optional). */
    val itemPhotos: List<String> = emptyList(),
    /**
     * Payment way; "" falls back to [paidFromCash] (see [way]).
     */
    val payWay: String = "",
    /** Empty while active; set when the buy is returned. */
    val returnedAt: String = "",
) {
    /** Display number; shaped from id when there is no remote number. */
    val number: String get() =
        if (remoteNumber.isBlank()) "UB-%04d".format(Locale.US, id) else remoteNumber
    /** The way, falling back to the legacy boolean for old rows. */
    val way: String get() = payWay.ifBlank { if (paidFromCash) "CASH" else "NONE" }
    /**
     * Only a non-blank returnedAt marks a return; whitespace alone still counts as active.
     */
    val isReturned: Boolean get() = returnedAt.isNotBlank()

    /**
     * Sums each item's lineTotal; no items give 0.0.
     */
    val total: Double get() = items.sumOf { it.lineTotal }
}

/** Category used-buy stock items are filed under. */
const val USED_ITEMS_CATEGORY = "Used items"
