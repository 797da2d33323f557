/*
 * Renames a supplier first in the purchase store and then in the supplier directory, and returns
 * the purchases the purchase store reports so the caller can adjust their payouts.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.domain.model.Purchase
import com.velrovel.souqpulse.domain.model.Supplier
import com.velrovel.souqpulse.utils.PurchaseStore
import com.velrovel.souqpulse.utils.SupplierDirectory

/**
 * Rename a supplier in the purchase store and in the supplier directory.
 *
 * Returns the purchases reported by the purchase store's rename.
 */
internal fun renameSupplierInStores(oldCompany: String, to: Supplier): List<Purchase> {
    val b = PurchaseStore.renameSupplier(oldCompany, to)
    SupplierDirectory.rename(oldCompany, to)
    return b
}
