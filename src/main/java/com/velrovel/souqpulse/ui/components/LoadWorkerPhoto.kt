package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.utils.ShopNetwork

/** Downloads a worker's photo. */
internal suspend fun loadWorkerPhoto(
    shopNetwork: ShopNetwork,
    url: String,
    key: String,
    uid: String,
    worker: ShopNetwork.Worker,
): ByteArray? = shopNetwork.workerPhoto(url, key, uid, worker)
