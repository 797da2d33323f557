package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.domain.model.UsedBuy
import com.velrovel.souqpulse.utils.UsedBuyStore

/** Saves an edited used purchase. */
internal suspend fun posViewModelUpdateUsedBuy(saved: UsedBuy): Boolean = UsedBuyStore.update(saved)
