/*
 * Gets one company's balance by passing SupplierBook the complete purchase, payment and return
 * lists from PurchaseStore.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.domain.model.SupplierBook
import com.velrovel.souqpulse.utils.PurchaseStore

/** A company's current balance per the ledger of purchases, payments and returns. */
internal fun settledCompanyBalance(company: String): Double {
    // Each call reads the whole store afresh, and nothing is cached here.
    return SupplierBook.balance(company, PurchaseStore.getAll(), PurchaseStore.payments(), PurchaseStore.returns())
}
