package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.domain.model.Purchase
import com.velrovel.souqpulse.utils.PurchaseStore

/** Re-reads one edited purchase from the store. */
internal suspend fun posViewModelUpdatePurchaseSaved(old: Purchase): Purchase? = PurchaseStore.find(old.id)
