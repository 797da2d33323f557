/*
 * Supplies a comparator for sorting lists of supplier bills.
 */
package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.domain.model.SupplierBill

/** Orders bills newest first by purchase timestamp. */
internal class SupplierBillTimestampDescending : Comparator<SupplierBill> {
    /**
     * Arguments are swapped: a=100, b=200 returns positive, placing 200 first.
     */
    override fun compare(a: SupplierBill, b: SupplierBill): Int = compareValues(b.purchase.timestamp, a.purchase.timestamp)
}
