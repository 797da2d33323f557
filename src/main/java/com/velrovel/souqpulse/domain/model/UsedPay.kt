/*
 * Holds the payment-method codes for a used buy as plain string constants rather than an enum, so
 * they are compared as text.
 */
package com.velrovel.souqpulse.domain.model

import androidx.compose.runtime.internal.StabilityInferred

/**
 * How a used buy is paid: cash, a card transfer, or a mobile-wallet transfer.
 */
@StabilityInferred(parameters = 1)
object UsedPay {
    const val CASH = "CASH"
    const val CARD = "CARD"
    const val WALLET = "WALLET"

    /** No payment is made for the buy. */
    const val NONE = "NONE"
}
