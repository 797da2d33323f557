/*
 * Stores sales, returns and payouts in one transactions table, told apart by the paymentMethod
 * string. Sales use CASH, CARD, WALLET or SPLIT:…, returns use RETURN…, and payouts use PAYOUT….
 * Payouts carry negative subtotal and totalAmount, as changePayout and changePayoutAt write
 * -amount. Writers return affected row counts, so callers can tell a no-op (0) from a change.
 * History is read as a Flow of transactions with their items, newest first.
 */
package com.velrovel.souqpulse.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction

import com.velrovel.souqpulse.data.local.entity.TransactionEntity
import com.velrovel.souqpulse.data.local.entity.TransactionWithItems

import kotlinx.coroutines.flow.Flow

/**
 * deletePayout and changePayout hit every row with exactly that method string. The "At" variants
 * pick one row instead: with ref '' they match the local id, otherwise they match remoteRef and
 * ignore the id. For example, deletePayoutAt(7, "") removes row 7 only if its method starts with
 * PAYOUT.
 */
@Dao
interface TransactionDao {

    /**
     * Returns the new row id, which is the transactionId that CartDao.attachItemsToTransaction
     * expects. The insert itself does not look at remoteRef, so countByRemoteRef is how a repeated
     * ref can be detected beforehand.
     */
    @Insert
    suspend fun insertTransaction(transaction: TransactionEntity): Long

    /** Number of transactions carrying this remoteRef; non-zero means it has
     *  already been recorded. Read-only. */
    @Query("SELECT COUNT(*) FROM transactions WHERE remoteRef = :ref")
    suspend fun countByRemoteRef(ref: String): Int

    // Display feed (history list), observed as a Flow.
    @Transaction
    @Query("SELECT * FROM transactions ORDER BY timestamp DESC")
    fun getAllTransactionsWithItems(): Flow<List<TransactionWithItems>>

    /**
     * Deletes every transaction row whose paymentMethod equals [method].
     *
     * Returns the number of rows deleted — 0 means nothing was removed.
     */
    @Query("DELETE FROM transactions WHERE paymentMethod = :method")
    suspend fun deletePayout(method: String): Int

    /** Re-amounts every row whose paymentMethod equals [method]: subtotal and
     *  totalAmount become -[amount] and the method is renamed to [newMethod].
     *  Returns the number of rows updated. */
    @Query("UPDATE transactions SET subtotal = -:amount, totalAmount = -:amount, paymentMethod = :newMethod WHERE paymentMethod = :method")
    suspend fun changePayout(method: String, amount: Double, newMethod: String): Int

    /** Changes a sale's payment method by its local id. Only rows paid
     *  CASH / CARD / WALLET or a SPLIT: method are touched; amounts are unchanged. */
    @Query("UPDATE transactions SET paymentMethod = :method WHERE id = :id AND (paymentMethod IN ('CASH','CARD','WALLET') OR paymentMethod LIKE 'SPLIT:%')")
    suspend fun changeSaleMethod(id: Long, method: String): Int

    /** Changes a return's payment method by its local id. Guarded to RETURN method
     *  families so it can never reclassify a sale or payout; amounts are unchanged. */
    @Query("UPDATE transactions SET paymentMethod = :method WHERE id = :id AND paymentMethod LIKE 'RETURN%'")
    suspend fun changeReturnMethod(id: Long, method: String): Int

    /** Deletes a single payout row: matched by remoteRef when [ref] is non-empty,
     *  otherwise by local [id]. Only PAYOUT rows are affected. */
    @Query("DELETE FROM transactions WHERE paymentMethod LIKE 'PAYOUT%' AND ((:ref = '' AND id = :id) OR (:ref <> '' AND remoteRef = :ref))")
    suspend fun deletePayoutAt(id: Long, ref: String): Int

    /** Same targeted guard as [deletePayoutAt], but keeps the payout in the books at
     *  a new amount: atomic amount-and-method rewrite. */
    @Query("UPDATE transactions SET subtotal = -:amount, totalAmount = -:amount, paymentMethod = :method WHERE paymentMethod LIKE 'PAYOUT%' AND ((:ref = '' AND id = :id) OR (:ref <> '' AND remoteRef = :ref))")
    suspend fun changePayoutAt(id: Long, ref: String, amount: Double, method: String): Int
}
