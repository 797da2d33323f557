package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.utils.ShopNetwork

/** Reads the unread message state from the shop network. */
internal suspend fun ShopNetwork.unreadMessages(url: String, key: String, uid: String): ShopNetwork.Unread = unread(url, key, uid)
