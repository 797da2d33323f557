/*
 * Wraps the network's chat list fetch as a suspend function object taking network, url, key and
 * uid.
 */
package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.utils.ShopNetwork

class MessagesTabChatsAction : suspend (ShopNetwork, String, String, String) -> List<ShopNetwork.Chat> {
    override suspend fun invoke(network: ShopNetwork, url: String, key: String, uid: String): List<ShopNetwork.Chat> =
        network.chats(url, key, uid)
}
