/*
 * Delegates to PosViewModel.newShopBarcode and returns the String it produces.
 */
package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel

internal suspend fun newShopBarcode(viewModel: PosViewModel): String =
  viewModel.newShopBarcode()
