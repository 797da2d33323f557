package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.domain.model.RepairJob
import com.velrovel.souqpulse.utils.CurrencyUtils
import com.velrovel.souqpulse.utils.ServiceJobStore

/**
 * Saves a delivered, debt-only service job for the customer: device and note
 * are trimmed, the rounded charge is both price and balance, and the cost is
 * clamped at zero before rounding.
 */
internal suspend fun quickServiceJob(
    device: String, note: String, charge: Double, cost: Double,
    customerName: String, by: String, now: String,
): RepairJob = ServiceJobStore.add(
    RepairJob(
        device = device.trim(),
        customerName = customerName, problem = note.trim(),
        status = "DELIVERED", receivedBy = by,
        createdAt = now, deliveredAt = now,
        estimate = CurrencyUtils.round3(charge), finalCharge = CurrencyUtils.round3(charge),
        cost = CurrencyUtils.round3(cost.coerceAtLeast(0.0)),
    )
)
