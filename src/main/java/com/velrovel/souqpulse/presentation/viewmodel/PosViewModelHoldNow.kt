/*
 * Returns every held bill by reading them from HeldBillStore.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.utils.HeldBill
import com.velrovel.souqpulse.utils.HeldBillStore

suspend fun holdNow(): List<HeldBill> = HeldBillStore.getAll()
