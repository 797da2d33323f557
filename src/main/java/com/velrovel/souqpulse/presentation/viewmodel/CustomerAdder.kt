/*
 * Builds a customer from trimmed input, saves it through the repository, then selects it and
 * reports it to onAdded.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.domain.model.Customer

class CustomerAdder(
    private val name: String,
    private val phone: String,
    private val viewModel: PosViewModel,
    private val onAdded: (Customer) -> Unit,
) {
    suspend fun add() {
        // Input that is blank after trimming falls back to a fixed default name and phone.
        val resolvedName = name.trim().ifBlank { "Valued Customer" }
        val resolvedPhone = phone.trim().ifBlank { "+968 00000000" }

        val newCust = Customer(name = resolvedName, phone = resolvedPhone, pointsBalance = 0)
        val newId = viewModel.repository.addCustomer(newCust)
        // Only this copy carries the id returned by addCustomer.
        val saved = newCust.copy(id = newId)

        viewModel._selectedCustomer.value = saved
        // Selecting the new customer resets redeemed points to 0 before onAdded runs.
        viewModel._pointsRedeemed.value = 0
        onAdded(saved)
    }
}
