/*
 * Suspends until viewModel.shopSyncWake.receive() returns, so callers wait for the next wake.
 */
package com.velrovel.souqpulse.presentation.viewmodel

class ShopSyncWaiter(private val viewModel: PosViewModel) {
    suspend operator fun invoke() { viewModel.shopSyncWake.receive() }
}
