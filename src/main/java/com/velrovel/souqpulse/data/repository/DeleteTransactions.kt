/*
 * Removes the chosen sales and the ledger rows tied to them. The id text is parsed before the
 * transaction opens, so bad input throws before anything is deleted.
 */
package com.velrovel.souqpulse.data.repository

import androidx.room.Transactor
import androidx.room.execSQL
import androidx.room.immediateTransaction
import java.util.Locale

/**
 * Deletes the transactions whose ids are in [list] together with their cart
 * items, then removes the due-payment rows noted as paid at one of the
 * invoices in [paidAtInvoice]. Everything runs as one immediate transaction.
 */
internal suspend fun deleteTransactions(
    c: Transactor,
    list: String,
    paidAtInvoice: List<Long>,
) {
    val ids = idList(list)
    c.immediateTransaction {
        execSQL("DELETE FROM cart_items WHERE transactionId IN ($ids)")
        execSQL("DELETE FROM transactions WHERE id IN ($ids)")
        paidAtInvoice.forEach { id ->
            val note = String.format(Locale.US, "Paid at invoice #%06d", id)
            execSQL("DELETE FROM due_payments WHERE note LIKE '$note%'")
        }
    }
}

/**
 * Passing each entry through toLong lets only numbers reach the SQL. An entry like "x" throws
 * NumberFormatException, while blank entries are dropped.
 */
private fun idList(list: String): String =
    list.split(',')
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .joinToString(",") { it.toLong().toString() }
