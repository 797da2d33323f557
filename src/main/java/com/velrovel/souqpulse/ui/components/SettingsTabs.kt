/*
 * Numbers the settings tabs with fixed indices, marks four of them as the More group, and sets the
 * listing order apart from the numbering.
 */
package com.velrovel.souqpulse.ui.components

/** Index of each settings tab. */
object SettingsTabs {
    /**
     * DISPLAY_ORDER is built from contiguous ranges of these values and yields 0..6, 20, 7..11,
     * 19, 12..18, so each of the 21 indices appears exactly once; a new index outside these ranges
     * would not be listed.
     */
    const val STORE_PROFILE = 0
    const val TAX_CURRENCY = 1
    const val FEATURES = 2
    const val BRANCHES = 3
    const val USERS = 4
    const val SECURITY = 5
    const val INVENTORY = 6
    const val PURCHASES = 7
    const val QUOTATIONS = 8
    const val LABELS = 9
    const val SALES_REPORTS = 10
    const val EXPENSES = 11
    const val RECEIPT = 12
    const val PRINTER = 13
    const val CUSTOMER_SCREEN = 14
    const val TERMINAL = 15
    const val IP_CAMERAS = 16
    const val ATTENDANCE = 17
    const val DELETE_DATA = 18
    const val CUSTOMERS = 19
    const val WANTED = 20

    /** Tabs of the "More" group. */
    val MORE_GROUP: Set<Int> = setOf(TERMINAL, IP_CAMERAS, ATTENDANCE, DELETE_DATA)

    /** Order in which the tabs are listed: [WANTED] follows [INVENTORY], and [CUSTOMERS]
     *  follows [EXPENSES]. */
    val DISPLAY_ORDER: List<Int> = (STORE_PROFILE..INVENTORY).toList() + WANTED +
        (PURCHASES..EXPENSES).toList() + CUSTOMERS + (RECEIPT..DELETE_DATA).toList()
}
