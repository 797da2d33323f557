/*
 * Returns a map of three counts keyed "sales", "customers" and "purchases", each from its own
 * count query on the receiver.
 */
package com.velrovel.souqpulse.data.repository

import androidx.room.Transactor
import com.velrovel.souqpulse.utils.PurchaseStore

/** يعدّ بيانات المتجر من قاعدة Room، ويضيف إلى المشتريات ما في PurchaseStore من مشتريات ومدفوعات. */
internal suspend fun Transactor.shopDataCounts(): Map<String, Int> {
    // Reads the first row's first column, and gives 0 if the query returns no row.
    suspend fun countRows(sql: String): Int =
        usePrepared(sql) { st -> if (st.step()) st.getLong(0).toInt() else 0 }
    // Rows whose paymentMethod starts with PAYOUT count as purchases instead. Rows with a NULL
    // paymentMethod match neither filter.
    val sales = countRows("SELECT COUNT(*) FROM transactions WHERE paymentMethod NOT LIKE 'PAYOUT%'")
    val customers = countRows("SELECT COUNT(*) FROM customers")
    val purchases = countRows("SELECT COUNT(*) FROM transactions WHERE paymentMethod LIKE 'PAYOUT%'") +
        PurchaseStore.getAll().size + PurchaseStore.payments().size
    return mapOf("sales" to sales, "customers" to customers, "purchases" to purchases)
}
