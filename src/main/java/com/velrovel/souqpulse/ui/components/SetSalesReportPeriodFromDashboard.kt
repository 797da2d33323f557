/*
 * Returns a lambda passing the chosen SalesReportPeriod unchanged to
 * PosViewModel.setSalesReportPeriod; a fresh lambda is created on every recomposition because
 * nothing is remembered.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.Composable
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel
import com.velrovel.souqpulse.presentation.viewmodel.SalesReportPeriod

@Composable
internal fun SetSalesReportPeriodFromDashboard(viewModel: PosViewModel): (SalesReportPeriod) -> Unit {
    return { period -> viewModel.setSalesReportPeriod(period) }
}
