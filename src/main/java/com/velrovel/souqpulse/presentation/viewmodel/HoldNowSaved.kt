package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.utils.HeldBill
import com.velrovel.souqpulse.utils.HeldBillStore

// Returns null when the bill could not be stored.
internal fun PosViewModel.holdNowSaved(bill: HeldBill): HeldBill? = 
    runCatching { HeldBillStore.add(bill) }.getOrNull()
