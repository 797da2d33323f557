package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.utils.HeldBill
import com.velrovel.souqpulse.utils.HeldBillStore

/** All held bills in storage. */
fun heldBills(): List<HeldBill> = HeldBillStore.getAll()
