/*
 * Holds the product master table: Flow and one-shot listings, lookups by barcode, serial or id, a
 * broad text search, and stock and price writes. Stock changes are single UPDATE statements that
 * compute from the current column value, so each adjustment reads and writes the row in one step.
 * decrementStock clamps at zero, while incrementStock and receiveStock add without any upper
 * limit. CartDao snapshots costPrice and category from this table when a cart is committed.
 */
package com.velrovel.souqpulse.data.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

import com.velrovel.souqpulse.data.local.entity.ProductEntity

import kotlinx.coroutines.flow.Flow

@Dao
interface ProductDao {

    /**
     * Room re-emits this list whenever the products table changes.
     */
    @Query("SELECT * FROM products ORDER BY name ASC")
    fun getAllProducts(): Flow<List<ProductEntity>>

    /** One-shot (non-Flow) read of all products. Same data as [getAllProducts]. */
    @Query("SELECT * FROM products ORDER BY name ASC")
    suspend fun getAllProductsList(): List<ProductEntity>

    // ORDER BY id ASC LIMIT 1 — when two products share a barcode the oldest
    // (original entry) wins deterministically.
    @Query("SELECT * FROM products WHERE barcode = :barcode ORDER BY id ASC LIMIT 1")
    suspend fun getProductByBarcode(barcode: String): ProductEntity?

    // Matches the whole serialNumber field, or one entry of a comma-separated
    // serial list (spaces in the stored list are ignored). Oldest product wins.
    @Query("SELECT * FROM products WHERE serialNumber != '' AND (serialNumber = :serial OR ',' || REPLACE(serialNumber, ' ', '') || ',' LIKE '%,' || :serial || ',%') ORDER BY id ASC LIMIT 1")
    suspend fun getProductBySerial(serial: String): ProductEntity?

    // Barcode may be shared across products, so this returns every match,
    // ordered by id ASC for a stable, deterministic order.
    @Query("SELECT * FROM products WHERE barcode = :barcode ORDER BY id ASC")
    suspend fun getProductsByBarcode(barcode: String): List<ProductEntity>

    @Query("SELECT * FROM products WHERE id = :id LIMIT 1")
    suspend fun getProductById(id: Long): ProductEntity?

    @Query("SELECT * FROM products WHERE name LIKE '%' || :query || '%' OR barcode LIKE '%' || :query || '%' OR serialNumber LIKE '%' || :query || '%' OR category LIKE '%' || :query || '%' ORDER BY name ASC")
    suspend fun searchProducts(query: String): List<ProductEntity>

    /**
     * If the insert breaks a primary-key or unique constraint, it throws instead of replacing, and
     * no row is written.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertProduct(product: ProductEntity): Long

    @Update
    suspend fun updateProduct(product: ProductEntity)

    /**
     * Sets both columns to absolute values in one write, unlike receiveStock, which adds to stock.
     */
    @Query("UPDATE products SET price = :price, stockQuantity = :stockQuantity WHERE id = :id")
    suspend fun updateStockAndPrice(id: Long, price: Double, stockQuantity: Int)

    /**
     * Overwrites the count as given, with no clamp, so a negative value is stored as is.
     */
    @Query("UPDATE products SET stockQuantity = :quantity WHERE id = :id")
    suspend fun setStock(id: Long, quantity: Int)

    // Stock never goes below zero.
    @Query("UPDATE products SET stockQuantity = MAX(0, stockQuantity - :quantity) WHERE id = :id")
    suspend fun decrementStock(id: Long, quantity: Int)

    // Puts quantity back. Atomic += so it stacks correctly on top of any other
    // changes for the same product.
    @Query("UPDATE products SET stockQuantity = stockQuantity + :quantity WHERE id = :id")
    suspend fun incrementStock(id: Long, quantity: Int)

    // Adds received units AND refreshes the product's cost + sell price in the
    // SAME row write as the stock bump. A value of 0 (or below) means "don't change":
    //   - unitCost <= 0 → keep the existing cost.
    //   - sellPrice <= 0 → keep the existing sell price.
    @Query("""
        UPDATE products SET stockQuantity = stockQuantity + :quantity,
            costPrice = CASE WHEN :unitCost > 0 THEN :unitCost ELSE costPrice END,
            price     = CASE WHEN :sellPrice > 0 THEN :sellPrice ELSE price END
        WHERE id = :id
    """)
    /**
     * Worked case: stock 10, cost 4.0, price 6.0; receiveStock(id, 5, 0.0, 7.5) leaves stock 15,
     * cost 4.0, price 7.5.
     */
    suspend fun receiveStock(id: Long, quantity: Int, unitCost: Double, sellPrice: Double)

    /**
     * Room matches the row by the entity's primary key only; its other fields are not compared.
     */
    @Delete
    suspend fun deleteProduct(product: ProductEntity)

    @Query("DELETE FROM products WHERE id = :id")
    suspend fun deleteProductById(id: Long)

    /**
     * Cart lines that still point at removed products get costPrice -1 and an empty category when
     * CartDao attaches them to a transaction.
     */
    @Query("DELETE FROM products")
    suspend fun deleteAllProducts()
}
