/*
 * Calls ShopSync.backupAll with the config captured at construction and returns its result
 * unchanged.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.utils.ShopSync

data class ShopFullBackup(private val sync: ShopSync, private val cfg: ShopSync.Config) {
    suspend operator fun invoke() = sync.backupAll(cfg)
}
