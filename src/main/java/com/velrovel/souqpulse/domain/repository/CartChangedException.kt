package com.velrovel.souqpulse.domain.repository

import androidx.compose.runtime.internal.StabilityInferred

/**
 * Thrown when the cart changed since it was last fetched.
 */
@StabilityInferred(parameters = 0)
class CartChangedException(message: String) : IllegalStateException(message)
