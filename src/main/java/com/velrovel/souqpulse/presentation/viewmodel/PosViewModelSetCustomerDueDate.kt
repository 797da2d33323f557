/*
 * Sets the date a credit customer promised to pay by, or when a reminder was last sent; the
 * reminders list reads both dates from the customer.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Saves [date] (yyyy-MM-dd, or blank for none) as the customer's pay-by date. */
fun PosViewModel.setCustomerDueDate(customerId: Long, date: String) {
    viewModelScope.launch(Dispatchers.IO) { repository.setCustomerDueDate(customerId, date.trim()) }
}

/** Notes [date] (yyyy-MM-dd) as the day the customer was last reminded. */
suspend fun PosViewModel.markCustomerReminded(customerId: Long, date: String) {
    withContext(Dispatchers.IO) { repository.setCustomerLastReminded(customerId, date) }
}
