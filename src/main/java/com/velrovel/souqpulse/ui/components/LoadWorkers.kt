package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.utils.ShopNetwork

/** Fetches the worker categories and the workers. */
internal suspend fun loadWorkers(
    shopNetwork: ShopNetwork,
    url: String,
    key: String,
    uid: String,
): Pair<List<ShopNetwork.WorkerCategory>, List<ShopNetwork.Worker>> =
    shopNetwork.workers(url, key, uid)
