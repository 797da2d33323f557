/*
 * Returns a lambda forwarding a cashier name to PosViewModel.setReportCashierFilter; null passes
 * through unchanged and names are not trimmed.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.Composable
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel

@Composable
internal fun SetReportCashierFilterFromDashboard(viewModel: PosViewModel): (String?) -> Unit {
    return { cashierName -> viewModel.setReportCashierFilter(cashierName) }
}
