package com.velrovel.souqpulse.utils

/** One rent-history row. */
data class Renewal(
    val number: String,
    val date: String,
    val description: String,
    val months: Int,
    val amount: Double,
    val paid: Double,
    val balance: Double,
    val status: String,
    val method: String,
    val from: String,
    val to: String
)
