package com.velrovel.souqpulse.ui.components

/** A cost found for an item: purchase date, supplier and cost. */
data class PriceHit(val date: String, val supplier: String, val cost: Double)
