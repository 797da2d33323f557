/*
 * Returns a lambda forwarding start then end to PosViewModel.setCustomReportRange; their order is
 * not checked here.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.Composable
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel

@Composable
internal fun SetCustomReportRangeFromDashboard(viewModel: PosViewModel): (Long, Long) -> Unit {
    return { start, end -> viewModel.setCustomReportRange(start, end) }
}
