/*
 * Refreshes the shared opening-dues map, then computes per-customer balances from the same three
 * input lists.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.domain.model.DueBook
import com.velrovel.souqpulse.domain.model.DuePayment
import com.velrovel.souqpulse.domain.model.PreviousDues
import com.velrovel.souqpulse.domain.model.Transaction

/**
 * Updates the per-customer opening dues and returns the current balance per customer.
 */
fun customerDues(
    transactions: List<Transaction>,
    payments: List<DuePayment>,
    extraPayments: List<DuePayment>,
): Map<Long, Double> {
    // This is a side effect: any later reader of PreviousDues.byCustomer sees the values from the
    // latest call.
    PreviousDues.byCustomer = DueBook.openingLeft(transactions, payments, extraPayments)
    return DueBook.balancesWith(transactions, payments, extraPayments)
}
