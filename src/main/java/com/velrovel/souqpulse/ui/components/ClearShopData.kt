/*
 * Forwards the chosen kinds to PosViewModel.clearShopData and returns its String result unchanged.
 */
package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel

internal suspend fun clearShopData(kinds: Set<String>, viewModel: PosViewModel): String =
  viewModel.clearShopData(kinds)
