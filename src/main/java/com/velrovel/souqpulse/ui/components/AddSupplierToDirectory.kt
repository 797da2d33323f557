/*
 * Suspending pass-through that hands the supplier straight to SupplierDirectory.add.
 */
package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.domain.model.Supplier
import com.velrovel.souqpulse.utils.SupplierDirectory

suspend fun addSupplierToDirectory(s: Supplier) {
    SupplierDirectory.add(s)
}
