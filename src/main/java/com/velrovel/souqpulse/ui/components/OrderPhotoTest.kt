package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.presentation.viewmodel.PosSettings
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel

// Runs the order photo test with the given settings and returns (success, message).
internal suspend fun orderPhotoTest(viewModel: PosViewModel, s: PosSettings): Pair<Boolean, String> =
    viewModel.sendOrderPhotoTest(s)
