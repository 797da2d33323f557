/*
 * Checks a product against fixed limits and returns a message for the first limit broken, or null
 * if none is.
 */
package com.velrovel.souqpulse.utils

import com.velrovel.souqpulse.domain.model.Product

object ProductSanity {
    fun problem(p: Product): String? = when {
        p.costPrice > 100_000 -> "Cost too big"
        p.price > 100_000 -> "Price too big"
        p.stockQuantity > 1_000_000 -> "Stock too big"
        p.costPrice < 0 || p.price < 0 -> "Negative price"
        // Matches six or more digits in a row anywhere in the category.
        p.category.contains("""\d{6,}""".toRegex()) -> "Category looks wrong"
        else -> null
    }
}
