/*
 * Returns a lambda forwarding a branch id to PosViewModel.setReportBranchFilter; null is passed
 * through as-is, not replaced.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.Composable
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel

@Composable
internal fun SetReportBranchFilterFromDashboard(viewModel: PosViewModel): (Long?) -> Unit {
    return { branchId -> viewModel.setReportBranchFilter(branchId) }
}
