/*
 * Returns the suppliers from PurchaseStore whose company or seller name is not blank.
 */
package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.domain.model.Supplier
import com.velrovel.souqpulse.utils.PurchaseStore

suspend fun suppliersWithContact(): List<Supplier> = PurchaseStore.suppliers().filter {
    it.company.isNotBlank() || it.sellerName.isNotBlank()
}
