/*
 * Orders transactions by ascending id, so that pending transactions are sent lowest id first.
 */
package com.velrovel.souqpulse.utils

import com.velrovel.souqpulse.domain.model.Transaction

class TransactionIdComparator : Comparator<Transaction> {
    override fun compare(a: Transaction, b: Transaction): Int = a.id.compareTo(b.id)
}
