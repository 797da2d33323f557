/*
 * Returns a lambda forwarding a customer or null to PosViewModel.selectCustomer, the same effect
 * as SelectCustomerFromDashboard.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.Composable
import com.velrovel.souqpulse.domain.model.Customer
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel

@Composable
internal fun SelectCustomerFromDashboardTwo(viewModel: PosViewModel): (Customer?) -> Unit {
    return { customer -> viewModel.selectCustomer(customer) }
}
