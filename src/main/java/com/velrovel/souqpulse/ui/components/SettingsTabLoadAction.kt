/*
 * Loads settings through the network's settings call, with the same arguments and result as
 * FindTabSettingsAction.
 */
package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.utils.ShopNetwork

class SettingsTabLoadAction : suspend (ShopNetwork, String, String, String) -> ShopNetwork.Settings {
    override suspend fun invoke(network: ShopNetwork, url: String, key: String, uid: String): ShopNetwork.Settings =
        network.settings(url, key, uid)
}
