/*
 * Records due payments and streams them newest first. Rows are only inserted, and Room re-emits
 * the whole list after each insert.
 */
package com.velrovel.souqpulse.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

import com.velrovel.souqpulse.data.local.entity.DuePaymentEntity

import kotlinx.coroutines.flow.Flow

@Dao
interface DuePaymentDao {
    @Query("SELECT * FROM due_payments ORDER BY timestamp DESC")
    fun getAll(): Flow<List<DuePaymentEntity>>

    // Append-only ledger: this DAO offers no update or delete for payment rows.
    @Insert suspend fun insert(payment: DuePaymentEntity): Long
}
