package com.velrovel.souqpulse.ui.components

/** The chosen payment method and the cash given. */
data class SplitResult(val method: String, val cashGiven: Double)
