/*
 * Saves the settings held in three Compose states through the network and returns the saved
 * settings with a message.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState

import com.velrovel.souqpulse.utils.ShopNetwork

class SettingsTabSaveAction(
    private val on: MutableState<Boolean>,
    private val area: MutableState<String>,
    private val phone: MutableState<String>,
) : suspend (ShopNetwork, String, String, String) -> Pair<ShopNetwork.Settings, String> {
    /**
     * State values are read on each invocation, not at construction, and area and phone are
     * trimmed before sending.
     */
    override suspend fun invoke(network: ShopNetwork, url: String, key: String, uid: String): Pair<ShopNetwork.Settings, String> =
        network.save(
            url, key, uid,
            ShopNetwork.Settings(
                on.value,
                area.value.trim(),
                phone.value.trim(),
            )
        )
}
