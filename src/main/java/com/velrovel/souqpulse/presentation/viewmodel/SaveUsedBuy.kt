/*
 * Attaches the given items and creator name to a used-phone buy, then saves it through
 * UsedBuyStore and returns the store's result.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.domain.model.UsedBuy
import com.velrovel.souqpulse.domain.model.UsedBuyItem
import com.velrovel.souqpulse.utils.UsedBuyStore

/** Save a used-phone buy together with its items. */
suspend fun PosViewModel.saveUsedBuy(
        buy: UsedBuy,
        items: List<UsedBuyItem>,
        by: String
    ): UsedBuy {
        // The items argument replaces any items already on buy.
        return UsedBuyStore.add(
            buy.copy(
                items = items,
                boughtBy = by
            )
        )
    }
