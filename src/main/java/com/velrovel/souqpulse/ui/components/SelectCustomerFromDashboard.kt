/*
 * Returns a lambda that forwards the chosen customer, or null, straight to
 * PosViewModel.selectCustomer, adding no checks or remembering.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.Composable
import com.velrovel.souqpulse.domain.model.Customer
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel

@Composable
internal fun SelectCustomerFromDashboard(viewModel: PosViewModel): (Customer?) -> Unit {
    return { viewModel.selectCustomer(it) }
}
