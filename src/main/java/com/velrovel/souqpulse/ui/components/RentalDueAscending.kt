package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.domain.model.Rental
import kotlin.comparisons.compareValues

/** Active board: soonest-due first. */
internal class RentalDueAscending : Comparator<Rental> { override fun compare(a: Rental, b: Rental) = compareValues(a.dueMs, b.dueMs) }
