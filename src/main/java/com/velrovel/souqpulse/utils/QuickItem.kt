/*
 * Holds a preset item's name, note, cost and sale price.
 */
package com.velrovel.souqpulse.utils

data class QuickItem(
    val name: String,
    val note: String = "",
    val cost: Double = 0.0,
    val price: Double = 0.0
)
