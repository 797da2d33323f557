/*
 * Declares an internal set of page constants.
 */
package com.velrovel.souqpulse.ui.components

/**
 * Thirteen fixed values.
 */
internal enum class RPage { DASH, RENT, ACTIVE, ITEMS, ITEM, ITEM_FORM, CUSTS, CUST, CUST_FORM, HISTORY, REPORTS, COSTS, SETTINGS }
