/*
 * Calls ShopSync.useThisComputer, then has the view model sync with the panel and start an
 * automatic catalog sync, in that order.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.utils.ShopSync

data class ShopSyncUseThisComputer(
    private val sync: ShopSync, private val cfg: ShopSync.Config, private val viewModel: PosViewModel
) {
    suspend operator fun invoke() {
        // This call runs first. The two view-model calls start only after it returns, and they are
        // skipped if it throws.
        sync.useThisComputer(cfg)
        viewModel.syncWithPanel(true)
        viewModel.triggerAutoCatalogSync()
    }
}
