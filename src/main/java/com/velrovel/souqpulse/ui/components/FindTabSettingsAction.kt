/*
 * Wraps the network's settings fetch as a suspend function object taking network, url, key and
 * uid.
 */
package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.utils.ShopNetwork

class FindTabSettingsAction : suspend (ShopNetwork, String, String, String) -> ShopNetwork.Settings {
    override suspend fun invoke(network: ShopNetwork, url: String, key: String, uid: String): ShopNetwork.Settings =
        network.settings(url, key, uid)
}
