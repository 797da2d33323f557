/*
 * Delegates to PosViewModel.formatShopOnServer, returning its Boolean and String pair unchanged.
 */
package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel

internal suspend fun formatShopOnServer(viewModel: PosViewModel): Pair<Boolean, String> =
  viewModel.formatShopOnServer()
