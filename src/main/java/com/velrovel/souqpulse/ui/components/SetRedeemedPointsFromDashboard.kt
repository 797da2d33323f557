/*
 * Returns a lambda passing a redeemed-points count straight to PosViewModel.setRedeemedPoints,
 * with no range check here.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.Composable
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel

@Composable
internal fun SetRedeemedPointsFromDashboard(viewModel: PosViewModel): (Int) -> Unit {
    return { viewModel.setRedeemedPoints(it) }
}
