/*
 * Maps one customer to a row of the Room table customers, with contact details, loyalty points and
 * the dates used for due reminders.
 */
package com.velrovel.souqpulse.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An id of 0 makes Room assign a new key on insert. The columns have no SQL defaults, so every
 * insert writes all of them.
 */
@Entity(tableName = "customers")
data class CustomerEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val phone: String,
    val pointsBalance: Int = 0,
    val dueDate: String = "",
    val lastRemindedDate: String = ""
)
