package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.utils.ShopSync

/** Formats this shop on the sync server through ShopSync.formatServer. */
suspend fun formatShopOnServer(
    sync: com.velrovel.souqpulse.utils.ShopSync, cfg: ShopSync.Config
): Pair<Boolean, String> = sync.formatServer(cfg)
