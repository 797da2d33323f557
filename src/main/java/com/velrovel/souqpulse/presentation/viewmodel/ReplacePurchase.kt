/*
 * Passes an edited purchase to PurchaseStore.replace and returns its Boolean result unchanged.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.domain.model.Purchase
import com.velrovel.souqpulse.utils.PurchaseStore

internal suspend fun replacePurchase(saved: Purchase): Boolean = PurchaseStore.replace(saved)
