/*
 * Sorts supplier bills with open ones first, then closed.
 */
package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.domain.model.SupplierBill

/**
 * The order of bills within a supplier card: open bills first, then closed.
 */
internal class OpenBillsFirst : Comparator<SupplierBill> {
    /**
     * false sorts before true, and !isOpen is false for open bills. Equal states give 0, so stable
     * sorts keep their order.
     */
    override fun compare(a: SupplierBill, b: SupplierBill): Int = compareValues(!a.isOpen, !b.isOpen)
}
