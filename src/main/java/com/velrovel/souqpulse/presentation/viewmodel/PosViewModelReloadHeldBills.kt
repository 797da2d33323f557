/*
 * Returns every held bill that HeldBillStore.getAll yields, with no filtering or sorting here.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.utils.HeldBill
import com.velrovel.souqpulse.utils.HeldBillStore

suspend fun PosViewModel.reloadHeldBills(): List<HeldBill> =
  HeldBillStore.getAll()
