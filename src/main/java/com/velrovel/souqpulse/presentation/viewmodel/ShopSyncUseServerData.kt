/*
 * Calls ShopSync.useServerData with the stored config and passes its result straight through.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.utils.ShopSync

data class ShopSyncUseServerData(private val sync: ShopSync, private val cfg: ShopSync.Config) {
    suspend operator fun invoke() = sync.useServerData(cfg)
}
