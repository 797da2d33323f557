/*
 * Returns the String-to-Int map from PosViewModel.shopDataCounts unchanged.
 */
package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel

internal suspend fun loadShopDataCounts(viewModel: PosViewModel): Map<String, Int> =
  viewModel.shopDataCounts()
