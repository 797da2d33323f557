/*
 * Orders transactions so that higher ids come first.
 */
package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.domain.model.Transaction

import java.util.Comparator

// Orders transactions by ID, highest first.
internal class TransactionIdDescendingComparator : Comparator<Transaction> {
    /**
     * Comparing b against a reverses the natural ascending order of id.
     */
    override fun compare(a: Transaction, b: Transaction): Int = b.id.compareTo(a.id)
}
