/*
 * Holds the values for creating a product. Optional text fields default to empty strings, branchId
 * defaults to 0, and extra quality variants travel in otherQualities.
 */
package com.velrovel.souqpulse.domain.model

data class ProductInput(
    val barcode: String,
    val name: String,
    val nameAr: String = "",
    val price: Double,
    val costPrice: Double,
    val stockQuantity: Int,
    val category: String = "General",
    val imagePath: String? = null,
    val mfgDate: String = "",
    val expiryDate: String = "",
    val serialNumber: String = "",
    val branchId: Long = 0L,
    /** Additional quality variants of this product. */
    val otherQualities: List<ProductQuality> = emptyList()
)
