package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.domain.model.Customer
import com.velrovel.souqpulse.domain.model.DueReminders

import java.time.LocalDate

/** Customers due a payment reminder today, given their computed dues and the owner's reminder
 *  interval. */
internal fun dueRemindersToday(cs: List<Customer>, dues: Map<Long, Double>, s: PosSettings): List<Customer> =
    DueReminders.dueToday(cs, dues, LocalDate.now(), s.dueRemindRepeatDays)
