/*
 * Runs the blocking bill read on the IO dispatcher, then passes the Bill or null to onResult on
 * the caller's context.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.utils.BillReader

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun PosViewModel.readSupplierBill(s: PosSettings, paste: Boolean, onResult: (BillReader.Bill?) -> Unit) {
  val bill = withContext(Dispatchers.IO) { readSupplierBillSource(this@readSupplierBill, s, paste) }
  onResult(bill)
}
