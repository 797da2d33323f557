/*
 * Maps each sellable product to a row of the Room table products, with barcode, prices, stock, VAT
 * rate, names, dates, serial and branch.
 */
package com.velrovel.souqpulse.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An id of 0 makes Room assign a new key on insert; column defaults fill rows inserted without
 * those columns.
 */
@Entity(tableName = "products")
data class ProductEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val barcode: String,
    val name: String,
    val price: Double,
    val category: String = "General",
    val stockQuantity: Int = 100,
    val costPrice: Double = 0.0,
    val imageUrl: String? = null,
    val nameEn: String = "",
    val nameAr: String = "",
    val vatPercent: Double = 5.0,
    @ColumnInfo(defaultValue = "''") val mfgDate: String = "",
    @ColumnInfo(defaultValue = "''") val expiryDate: String = "",
    @ColumnInfo(defaultValue = "''") val serialNumber: String = "",
    @ColumnInfo(defaultValue = "0") val branchId: Long = 0
)
