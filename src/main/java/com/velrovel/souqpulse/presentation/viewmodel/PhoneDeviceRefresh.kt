/*
 * Refreshes PhoneDevices using the view model's panel URL for these settings, their cPanel secret
 * key and the uid.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.utils.PhoneDevices

class PhoneDeviceRefresh(
    private val viewModel: PosViewModel,
    private val settings: PosSettings,
    private val uid: String,
) {
    suspend operator fun invoke() {
        PhoneDevices.refresh(viewModel.panelUrl(settings), settings.cPanelSecretKey, uid)
    }
}
