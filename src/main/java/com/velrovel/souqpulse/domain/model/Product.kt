package com.velrovel.souqpulse.domain.model

/**
 * Product - domain model.
 *
 * [branchId] tenant ownership:
 *  • [ProductBranch.ALL] (0)        → shared/global, visible in every branch;
 *  • a real Branch id               → this branch's own product;
 *  • [ProductBranch.MAIN_ONLY] (-1) → visible ONLY at Main (not in any branch),
 *    a Main-private pseudo-id, distinct from ALL.
 */
data class Product(
    val id: Long = 0,
    val barcode: String,
    val name: String,
    val price: Double,
    val category: String = "General",
    val stockQuantity: Int = 100,
    val costPrice: Double = 0.0,
    val imageUrl: String? = null,
    val nameEn: String = name,
    val nameAr: String = "",
    val vatPercent: Double = 5.0,
    val mfgDate: String = "",
    val expiryDate: String = "",
    val serialNumber: String = "",
    val branchId: Long = 0L
)
