package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.utils.HeldBill
import com.velrovel.souqpulse.utils.HeldBillStore

/** All bills currently parked. */
suspend fun PosViewModel.loadHeldBills(): List<HeldBill> = HeldBillStore.getAll()
