/*
 * Holds a customer's contact details, points balance and reminder dates as strings.
 */
package com.velrovel.souqpulse.domain.model

data class Customer(
    val id: Long = 0,
    val name: String,
    val phone: String,
    val pointsBalance: Int = 0,
    val dueDate: String = "",
    val lastRemindedDate: String = ""
)
