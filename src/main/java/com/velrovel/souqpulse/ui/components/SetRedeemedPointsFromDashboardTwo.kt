/*
 * Returns a lambda passing the points count to PosViewModel.setRedeemedPoints, identical in effect
 * to SetRedeemedPointsFromDashboard.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.Composable
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel

@Composable
internal fun SetRedeemedPointsFromDashboardTwo(viewModel: PosViewModel): (Int) -> Unit {
    return { points -> viewModel.setRedeemedPoints(points) }
}
