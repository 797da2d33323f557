/*
 * Looks up the purchase whose id is the payload's purId field, via PurchaseStore.find.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.domain.model.Purchase
import com.velrovel.souqpulse.utils.PurchaseStore

import org.json.JSONObject

internal fun findPurchaseByPayload(p: JSONObject): Purchase? =
    PurchaseStore.find(p.optLong("purId"))
