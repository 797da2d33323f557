/*
 * Computes cart totals in a fixed order: points discount first, then the bill discount limited to
 * what remains, then VAT on the discounted base. Every step is rounded to three decimals through
 * CurrencyUtils. The data class only carries the results, and calculate fills every field from the
 * cart lines, the requested points, the settings and an optional BillDiscount.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.domain.model.CartItem
import com.velrovel.souqpulse.utils.CurrencyUtils
import kotlin.math.roundToInt

/**
 * Cart arithmetic: subtotal / VAT / discount / points / total.
 *
 * Policy (applied in order, rounded to 3 decimals and never negative):
 * ```
 * subtotal    = Σ line.totalPrice
 * discount    = pointsDiscount + billDiscount                (both capped so total ≥ 0)
 * taxableBase = max(subtotal − discount, 0)
 * vat         = calculateVat(taxableBase, rate%)   only if settings.enableVat
 * totalAmount = round3(taxableBase + vat)
 * pointsEarned= totalAmount.toInt()                          (floor)
 * ```
 *
 * Points are used before the bill-level discount, so the bill discount is capped
 * to what is left after points; the total can never go negative. `pointsEarned`
 * is the floor of the total, so a 2.100 sale earns 2 points, not 3.
 */
data class CartTotals(
    val subtotal: Double,
    val discountAmount: Double,     // points discount + bill discount, capped
    val pointsUsed: Int,            // points actually consumed (≤ requested)
    val vatAmount: Double,          // 0.0 when VAT is disabled
    val totalAmount: Double,
    val pointsEarned: Int,          // floor of totalAmount
    val billDiscountAmount: Double = 0.0, // the bill-level portion of discountAmount
) {
    companion object {
        /**
         * 100 points equal one currency unit of discount, so 250 points take 2.500 off.
         */
        const val POINTS_PER_UNIT = 100

        fun calculate(
            cartItems: List<CartItem>,
            requestedPoints: Int,
            settings: PosSettings,
            billDiscount: BillDiscount? = null,
        ): CartTotals {
            val subtotal = CurrencyUtils.round3(cartItems.sumOf { it.totalPrice })

            // Negative requests count as zero, and the discount cannot exceed the subtotal, so 500
            // points on a 3.000 subtotal give 3.000.
            val pointsDiscount = CurrencyUtils.round3(
                (requestedPoints.coerceAtLeast(0) / POINTS_PER_UNIT.toDouble()).coerceAtMost(subtotal)
            )
            // Converting the capped discount back gives the points actually consumed, e.g. 3.000
            // becomes 300 of the 500 requested. The outer cap stops rounding from going over the
            // request.
            val pointsUsed = (pointsDiscount * POINTS_PER_UNIT)
                .roundToInt()
                .coerceAtMost(requestedPoints.coerceAtLeast(0))

            // Bill-level discount applies to the subtotal, capped to the headroom
            // left after points so the grand total can never go negative.
            val billDiscountAmount = CurrencyUtils.round3(
                (billDiscount?.amountOf(subtotal) ?: 0.0)
                    .coerceIn(0.0, subtotal - pointsDiscount)
            )

            val discountAmount = CurrencyUtils.round3(pointsDiscount + billDiscountAmount)

            // coerceAtLeast keeps rounding from leaving a small negative base.
            val taxableBase = CurrencyUtils.round3((subtotal - discountAmount).coerceAtLeast(0.0))
            val vatAmount = if (settings.enableVat) {
                // VAT is charged on the discounted base, so discounts also reduce the tax.
                CurrencyUtils.calculateVat(taxableBase, settings.vatRatePercent)
            } else {
                0.0
            }
            val totalAmount = CurrencyUtils.round3(taxableBase + vatAmount)
            val pointsEarned = totalAmount.toInt() // floor

            // Arguments are positional, so their order must match the constructor, with
            // billDiscountAmount last.
            return CartTotals(subtotal, discountAmount, pointsUsed, vatAmount, totalAmount, pointsEarned, billDiscountAmount)
        }
    }
}
