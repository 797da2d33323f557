/*
 * Models a bill-level cart discount as either a percentage or a fixed amount, working out how much
 * it removes from a subtotal and a short display label. CartTotals.calculate caps that amount
 * again.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import java.util.Locale

/**
 * One bill-level discount chosen in the cart: either a fixed amount or a
 * percentage. Applied to the subtotal, after the points discount.
 * `null` at a call site means "no bill discount".
 */
data class BillDiscount(val percent: Boolean, val value: Double) {
    /** Amount this discount removes from [subtotal]; never negative. A percentage
     *  is clamped to 0–100, a fixed amount is returned as is. */
    fun amountOf(subtotal: Double): Double =
        if (percent) subtotal * value.coerceIn(0.0, 100.0) / 100.0
        else value.coerceAtLeast(0.0)

    /** "5%", "7.5%" or "2.500". */
    fun label(): String = if (percent) {
        // Whole percentages without decimals; otherwise one decimal (e.g. 7.5%).
        if (value % 1.0 == 0.0) "${value.toInt()}%" else String.format(Locale.US, "%.1f", value) + "%"
    } else {
        // Uses the US locale, so 2.5 always prints as "2.500" whatever the device locale.
        String.format(Locale.US, "%.3f", value) // three decimals
    }
}
