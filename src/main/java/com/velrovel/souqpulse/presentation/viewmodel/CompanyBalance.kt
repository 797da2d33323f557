package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.domain.model.SupplierBook
import com.velrovel.souqpulse.utils.PurchaseStore

/** Balance of a supplier company from its purchases, payments and returns. */
fun companyBalance(company: String): Double =
    SupplierBook.balance(company, PurchaseStore.getAll(), PurchaseStore.payments(), PurchaseStore.returns())
