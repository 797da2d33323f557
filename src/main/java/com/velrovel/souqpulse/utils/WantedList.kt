package com.velrovel.souqpulse.utils

/**
 * List of wanted items plus the details of who it is addressed to.
 * `toSeller` names the seller the list is meant for; empty when unknown.
 */
data class WantedList(
    val items: List<WantedItem> = emptyList(),
    val toName: String = "",
    val toPhone: String = "",
    val toSeller: String = ""
)
