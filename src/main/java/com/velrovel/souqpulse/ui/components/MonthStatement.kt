package com.velrovel.souqpulse.ui.components

/** One month's statement row (sales, cost, expenses, pocket and pieces). */
internal data class MonthStatement(
    val label: String,
    val sales: Double,
    val cost: Double,
    val expenses: Double,
    val pocket: Double,
    val pieces: Int,
)
