/*
 * Writes a batch of products into the product table, matching each one to a stored row by barcode
 * and branch scope.
 */
package com.velrovel.souqpulse.data.repository

import com.velrovel.souqpulse.data.local.dao.ProductDao
import com.velrovel.souqpulse.data.mapper.toDomain
import com.velrovel.souqpulse.data.mapper.toEntity
import com.velrovel.souqpulse.domain.model.Product
import com.velrovel.souqpulse.domain.model.ProductBranch

// ─────────────────────────────────────────────────────────────────────────────
// Import helper: a product with the same barcode in the same branch scope is
// updated in place; otherwise the product is inserted as a new row.
// ─────────────────────────────────────────────────────────────────────────────

internal suspend fun importProducts(products: List<Product>, productDao: ProductDao) {
    // Products are handled one by one, each with its own lookup and write, and an empty list does
    // nothing.
    products.forEach { p ->
        val existing = productDao.getProductsByBarcode(p.barcode)
            .firstOrNull { ProductBranch.scopeOf(it.toDomain()) == ProductBranch.scopeOfValue(p.branchId) }
        // Only the first stored row whose scope equals the incoming product's scope is reused.
        if (existing != null)
            // The stored id replaces the incoming one, so the update targets that row.
            productDao.updateProduct(p.toEntity().copy(id = existing.id))
        else
            productDao.insertProduct(p.toEntity().copy(id = 0))
    }
}
