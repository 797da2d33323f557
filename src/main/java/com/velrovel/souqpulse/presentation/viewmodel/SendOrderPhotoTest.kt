/*
 * Sends a test through OrderCamera using the settings, the view model's storeUid() and
 * panelUrl(s), and cPanelSecretKey, returning its flag and message.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.utils.OrderCamera

data class SendOrderPhotoTest(private val s: PosSettings, private val viewModel: PosViewModel) {
    suspend operator fun invoke(): Pair<Boolean, String> =
        OrderCamera.sendTest(s, viewModel.storeUid(), viewModel.panelUrl(s), s.cPanelSecretKey)
}
