/*
 * Searches products for the used-phone exchange field and returns at most 30 results.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.domain.model.Product

/** Product search for the used-phone exchange field; at most 30 results. */
suspend fun PosViewModel.searchProductsForExchange(query: String): List<Product> {
        // Blank queries never reach the repository.
        if (query.isBlank()) return emptyList()
        // The query is trimmed before searching.
        return repository.searchProducts(query.trim()).take(30)
    }
