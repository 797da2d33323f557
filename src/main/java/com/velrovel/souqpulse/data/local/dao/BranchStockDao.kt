/*
 * Keeps a stock count per product and branch, read as a live stream and adjusted through signed
 * deltas.
 */
package com.velrovel.souqpulse.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.velrovel.souqpulse.data.local.entity.BranchStockEntity

import kotlinx.coroutines.flow.Flow

@Dao
interface BranchStockDao {
    /**
     * Rows whose stock has fallen to zero stay in the table but are hidden from this stream.
     */
    @Query("SELECT * FROM branch_stock WHERE qty > 0") fun getAll(): Flow<List<BranchStockEntity>>
    /**
     * IGNORE leaves an existing row's qty untouched. The list insert below overwrites it instead.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE) suspend fun insertIfMissing(row: BranchStockEntity)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insert(rows: List<BranchStockEntity>)
    /**
     * Clamped at zero: qty 3 with delta -5 stores 0. If no matching row exists, nothing is
     * changed.
     */
    @Query("UPDATE branch_stock SET qty = MAX(0, qty + :delta) WHERE productId = :productId AND branchId = :branchId")
    suspend fun change(productId: Long, branchId: Long, delta: Int)
    @Query("DELETE FROM branch_stock WHERE productId = :productId") suspend fun deleteForProduct(productId: Long)
    @Query("DELETE FROM branch_stock") suspend fun deleteAll()
}
