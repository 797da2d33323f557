/*
 * Declares the Room database over six entity tables and exposes one DAO per table. Room supplies
 * the concrete database and DAO classes behind these abstract members. The sync tables and
 * sqlite_sequence that wipe touches are not entities here, so Room does not check them.
 */
package com.velrovel.souqpulse.data.local

import androidx.room.Database
import androidx.room.RoomDatabase

import com.velrovel.souqpulse.data.local.dao.BranchStockDao
import com.velrovel.souqpulse.data.local.dao.CartDao
import com.velrovel.souqpulse.data.local.dao.CustomerDao
import com.velrovel.souqpulse.data.local.dao.DuePaymentDao
import com.velrovel.souqpulse.data.local.dao.ProductDao
import com.velrovel.souqpulse.data.local.dao.TransactionDao
import com.velrovel.souqpulse.data.local.entity.BranchStockEntity
import com.velrovel.souqpulse.data.local.entity.CartItemEntity
import com.velrovel.souqpulse.data.local.entity.CustomerEntity
import com.velrovel.souqpulse.data.local.entity.DuePaymentEntity
import com.velrovel.souqpulse.data.local.entity.ProductEntity
import com.velrovel.souqpulse.data.local.entity.TransactionEntity

/**
 * Any change to an entity's columns needs a higher version here, or Room refuses to open the
 * existing file. With exportSchema false, no schema file is written.
 */
@Database(
    entities = [
        ProductEntity::class,
        CartItemEntity::class,
        TransactionEntity::class,
        CustomerEntity::class,
        DuePaymentEntity::class,
        BranchStockEntity::class
    ],
    version = 17,
    exportSchema = false
)
/**
 * Each getter returns the DAO bound to this database instance.
 */
abstract class SouqPulseDatabase : RoomDatabase() {
    abstract fun branchStockDao(): BranchStockDao
    abstract fun productDao(): ProductDao
    abstract fun cartDao(): CartDao
    abstract fun transactionDao(): TransactionDao
    abstract fun customerDao(): CustomerDao
    abstract fun duePaymentDao(): DuePaymentDao
}
