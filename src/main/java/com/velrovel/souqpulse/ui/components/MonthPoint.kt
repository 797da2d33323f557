package com.velrovel.souqpulse.ui.components

/** Sales / expenses / pocket for one month. */
internal data class MonthPoint(val label: String, val sales: Double, val expenses: Double, val pocket: Double)
