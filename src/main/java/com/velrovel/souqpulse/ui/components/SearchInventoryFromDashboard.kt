/*
 * Returns a lambda sending each search query unchanged to PosViewModel.searchInventory; an empty
 * string is passed on too.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.Composable
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel

@Composable
internal fun SearchInventoryFromDashboard(viewModel: PosViewModel): (String) -> Unit {
    return { query -> viewModel.searchInventory(query) }
}
