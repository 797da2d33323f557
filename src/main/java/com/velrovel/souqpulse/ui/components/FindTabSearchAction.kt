/*
 * Runs a shop search through the network as a suspend function object.
 */
package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.utils.ShopNetwork

/**
 * The query is fixed per instance.
 */
class FindTabSearchAction(private val q: String) : suspend (ShopNetwork, String, String, String) -> List<ShopNetwork.Shop> {
    override suspend fun invoke(network: ShopNetwork, url: String, key: String, uid: String): List<ShopNetwork.Shop> =
        network.search(url, key, uid, q)
}
