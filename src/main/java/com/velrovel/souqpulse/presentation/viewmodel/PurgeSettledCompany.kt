/*
 * Removes a company from both places it is kept: first its purchase history in PurchaseStore, then
 * its SupplierDirectory entry.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.utils.PurchaseStore
import com.velrovel.souqpulse.utils.SupplierDirectory

/**
 * Purge a settled company's purchase history and remove it from the supplier directory.
 */
internal fun purgeSettledCompany(company: String) {
    PurchaseStore.deleteCompanyHistory(company)
    SupplierDirectory.remove(company)
}
