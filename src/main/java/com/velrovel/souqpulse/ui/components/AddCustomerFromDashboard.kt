/*
 * Returns a lambda forwarding name then phone, in that order, to PosViewModel.addCustomer without
 * any validation.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.Composable
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel

@Composable
internal fun AddCustomerFromDashboard(viewModel: PosViewModel): (String, String) -> Unit {
    return { name, phone -> viewModel.addCustomer(name, phone) }
}
