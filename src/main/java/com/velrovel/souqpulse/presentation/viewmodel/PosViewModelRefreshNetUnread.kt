/*
 * Passes url, key and uid unchanged to ShopNetwork's unread call and returns its result.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.utils.ShopNetwork

internal suspend fun ShopNetwork.refreshNetUnread(url: String, key: String, uid: String) =
  unread(url, key, uid)
