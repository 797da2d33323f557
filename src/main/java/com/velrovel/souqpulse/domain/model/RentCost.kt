package com.velrovel.souqpulse.domain.model

/** A cost logged against a rental item. */
data class RentCost(
    val id: Long = 0,
    val itemId: Long = 0,
    val type: String = "Service",
    val amount: Double = 0.0,
    val note: String = "",
    val atMs: Long = 0
)
