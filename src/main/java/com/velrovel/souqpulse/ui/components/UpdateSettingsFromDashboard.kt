/*
 * Returns a lambda handing a complete PosSettings object to PosViewModel.updateSettings, so
 * callers supply every setting, not a single field.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.Composable
import com.velrovel.souqpulse.presentation.viewmodel.PosSettings
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel

@Composable
internal fun UpdateSettingsFromDashboard(viewModel: PosViewModel): (PosSettings) -> Unit {
    return { settings -> viewModel.updateSettings(settings) }
}
