package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.domain.model.Rental
import kotlin.comparisons.compareValues

/** History board: newest start first. */
internal class RentalStartDescending : Comparator<Rental> { override fun compare(a: Rental, b: Rental) = compareValues(b.startMs, a.startMs) }
