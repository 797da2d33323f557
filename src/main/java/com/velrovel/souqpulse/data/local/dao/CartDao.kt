/*
 * Manages the cart_items table, where a row is an open cart line while transactionId is null and
 * becomes part of a sale's history once that column is set. A caller adding a product can first
 * look for a matching line with getActiveCartItemByProductAndPrice, then insert a new line or
 * update the one found. Every filtered edit and delete requires transactionId IS NULL. Rows moved
 * by attachItemsToTransaction therefore drop out of the active Flow and can no longer be changed
 * by those queries.
 */
package com.velrovel.souqpulse.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update

import com.velrovel.souqpulse.data.local.entity.CartItemEntity
import com.velrovel.souqpulse.data.local.entity.CartItemWithProduct

import kotlinx.coroutines.flow.Flow

@Dao
interface CartDao {

    /**
     * Observe ONLY active cart items (transactionId IS NULL), in insertion order.
     * ORDER BY id ASC keeps the order consistent across emissions.
     */
    @Transaction
    @Query("SELECT * FROM cart_items WHERE transactionId IS NULL ORDER BY id ASC")
    fun getActiveCartItems(): Flow<List<CartItemWithProduct>>

    // Finds an existing active line for the same product at the same unit price.
    @Query("SELECT * FROM cart_items WHERE transactionId IS NULL AND productId = :productId AND unitPrice = :unitPrice LIMIT 1")
    suspend fun getActiveCartItemByProductAndPrice(productId: Long, unitPrice: Double): CartItemEntity?

    @Insert
    suspend fun insertCartItem(cartItem: CartItemEntity): Long

    /**
     * Writes all columns of the row whose id matches. Unlike the query methods below, it does not
     * filter on transactionId, so the entity passed in decides whether the row stays active.
     */
    @Update
    suspend fun updateCartItem(cartItem: CartItemEntity)

    // Guards on transactionId IS NULL — history rows cannot be deleted/edited here.
    @Query("DELETE FROM cart_items WHERE id = :id AND transactionId IS NULL")
    suspend fun deleteCartItemById(id: Long)

    /**
     * Stores the quantity as given, with no lower bound. An id that is committed or missing
     * matches no row, and the call does nothing without reporting it.
     */
    @Query("UPDATE cart_items SET quantity = :quantity WHERE id = :id AND transactionId IS NULL")
    suspend fun updateQuantity(id: Long, quantity: Int)

    @Query("UPDATE cart_items SET unitPrice = :unitPrice WHERE id = :id AND transactionId IS NULL")
    suspend fun updateUnitPrice(id: Long, unitPrice: Double)

    @Query("UPDATE cart_items SET note = :note WHERE id = :id AND transactionId IS NULL")
    suspend fun updateNote(id: Long, note: String)

    // Clears only active cart; committed transactions and their line items are safe.
    @Query("DELETE FROM cart_items WHERE transactionId IS NULL")
    suspend fun clearActiveCart()

    /**
     * Moves the given active cart items to a committed transaction.
     * Snapshots costPrice (-1 if the product is gone) and category ('' if gone)
     * from the product master record in the same statement.
     * Returns the number of rows updated.
     */
    @Query("""
        UPDATE cart_items
        SET transactionId = :transactionId,
            costPrice = COALESCE(
                (SELECT p.costPrice FROM products p WHERE p.id = cart_items.productId),
                -1
            ),
            category = COALESCE(
                (SELECT p.category FROM products p WHERE p.id = cart_items.productId),
                ''
            )
        WHERE transactionId IS NULL AND id IN (:cartItemIds)
    """)
    /**
     * Ids already attached or not present are skipped, so the count can fall short of the list
     * size: ids [3, 4, 9] with 9 already committed return 2.
     */
    suspend fun attachItemsToTransaction(transactionId: Long, cartItemIds: List<Long>): Int

    /**
     * Refreshes snapshotted product fields on active (uncommitted) cart items when
     * the underlying product master record changes (e.g. a rename).
     * Only touches rows with transactionId IS NULL — committed history is never modified.
     */
    @Query("UPDATE cart_items SET productName = :name, productNameAr = :nameAr, barcode = :barcode WHERE productId = :productId AND transactionId IS NULL")
    suspend fun refreshActiveSnapshot(productId: Long, name: String, nameAr: String, barcode: String)
}
