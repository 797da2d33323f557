/*
 * Reads and edits customer records keyed by id. It offers a name-sorted Flow for lists, a
 * substring search for lookup, and single-column updates for points, contact details and reminder
 * dates.
 */
package com.velrovel.souqpulse.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.velrovel.souqpulse.data.local.entity.CustomerEntity

import kotlinx.coroutines.flow.Flow

@Dao
interface CustomerDao {

    @Query("SELECT * FROM customers ORDER BY name ASC")
    fun getAllCustomers(): Flow<List<CustomerEntity>>

    /**
     * The query is wrapped in % on both sides, so an empty query returns every customer. Any % or
     * _ typed by the user also acts as a wildcard. There is no ORDER BY, so result order is not
     * fixed.
     */
    @Query("SELECT * FROM customers WHERE phone LIKE '%' || :query || '%' OR name LIKE '%' || :query || '%'")
    suspend fun searchCustomers(query: String): List<CustomerEntity>

    @Query("SELECT * FROM customers WHERE id = :id LIMIT 1")
    suspend fun getCustomerById(id: Long): CustomerEntity?

    // REPLACE on conflict — an existing row with the same key is overwritten.
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCustomer(customer: CustomerEntity): Long

    /**
     * Sets the balance outright rather than adding to it, so the caller must compute the new
     * total: balance 40 plus 15 earned means passing 55.
     */
    @Query("UPDATE customers SET pointsBalance = :newPoints WHERE id = :customerId")
    suspend fun updatePoints(customerId: Long, newPoints: Int)

    @Query("UPDATE customers SET name = :name, phone = :phone WHERE id = :customerId")
    suspend fun updateNamePhone(customerId: Long, name: String, phone: String)

    /**
     * Dates are stored as the strings passed in; no format is checked here.
     */
    @Query("UPDATE customers SET dueDate = :date WHERE id = :customerId")
    suspend fun updateDueDate(customerId: Long, date: String)

    @Query("UPDATE customers SET lastRemindedDate = :date WHERE id = :customerId")
    suspend fun updateLastReminded(customerId: Long, date: String)
}
