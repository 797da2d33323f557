/*
 * Returns a lambda forwarding name then phone to PosViewModel.addCustomer, the same call
 * AddCustomerFromDashboard makes.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.Composable
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel

@Composable
internal fun AddCustomerFromDashboardTwo(viewModel: PosViewModel): (String, String) -> Unit {
    return { name, phone -> viewModel.addCustomer(name, phone) }
}
