/*
 * Holds a new shop's Arabic name and rent-only flag in memory until clear() restores the defaults.
 */
package com.velrovel.souqpulse.utils

/**
 * In-memory draft carrying a brand-new shop between the creation screens.
 */
object NewShopDraft {
    /** Arabic shop name of the draft. */
    @Volatile var nameAr: String = ""

    /** Whether the new shop is rent-only. */
    @Volatile var rentOnly: Boolean = false

    fun clear() {
        nameAr = ""
        rentOnly = false
    }
}
