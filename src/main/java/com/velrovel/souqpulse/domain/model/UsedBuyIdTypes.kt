/*
 * Lists the seller ID document labels stored as UsedBuy.idType; any label other than the exact
 * passport text needs a back photo.
 */
package com.velrovel.souqpulse.domain.model

object UsedBuyIdTypes {
    const val CIVIL_ID = "Civil ID"
    const val RESIDENT = "Resident card"
    const val PASSPORT = "Passport"
    const val LICENCE = "Driving licence"

    val ALL = listOf(CIVIL_ID, RESIDENT, PASSPORT, LICENCE)

    /** Every ID type except a passport needs a back photo. */
    fun needsBack(type: String) = type != PASSPORT
}
