/*
 * Looks up a stored purchase by id and returns PurchaseStore's nullable result unchanged.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.domain.model.Purchase
import com.velrovel.souqpulse.utils.PurchaseStore

internal suspend fun findPurchaseById(id: Long): Purchase? = PurchaseStore.find(id)
