/*
 * Describes one purchased product line, with its total cost and a cleaned serial-number list, both
 * recomputed on each read.
 */
package com.velrovel.souqpulse.domain.model

data class PurchaseLine(
    val productId: Long = 0L,
    val barcode: String,
    val name: String,
    val quantity: Int,
    val unitCost: Double,
    val sellPrice: Double = 0.0,
    val category: String = "",
    // Previous cost / selling price of the product
    val prevCost: Double = 0.0,
    val prevSell: Double = 0.0,
    val printLabel: Boolean = false,
    // Serial numbers separated by comma, newline or semicolon
    val serials: String = "",
    // Arabic display name
    val nameAr: String = "",
) {
    /**
     * Quantity 3 at unit cost 2.5 gives 7.5.
     */
    val lineTotal: Double get() = unitCost * quantity
    /**
     * Trims, drops blanks and keeps the first of case-insensitive duplicates, so "A1, a1;B2"
     * yields A1 and B2.
     */
    val serialList: List<String>
        get() = serials.split(',', '\n', ';').map { it.trim() }.filter { it.isNotEmpty() }.distinctBy { it.lowercase() }
}
