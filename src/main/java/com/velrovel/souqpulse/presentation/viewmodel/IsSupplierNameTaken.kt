package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.domain.model.Supplier
import com.velrovel.souqpulse.domain.model.SupplierBook
import com.velrovel.souqpulse.utils.PurchaseStore
import com.velrovel.souqpulse.utils.SupplierDirectory

/**
 * Whether any purchase, supplier payment or directory entry already uses the
 * new company name, compared by [SupplierBook.key].
 */
internal fun isSupplierNameTaken(book: SupplierBook, to: Supplier): Boolean =
    PurchaseStore.getAll().any { book.key(it.supplierCompany) == book.key(to.company) } ||
        PurchaseStore.payments().any { book.key(it.supplierCompany) == book.key(to.company) } ||
        SupplierDirectory.all().any { book.key(it.company) == book.key(to.company) }
