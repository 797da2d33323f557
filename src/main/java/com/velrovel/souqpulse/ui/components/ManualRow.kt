/*
 * Holds one manually entered purchase row as raw text and derives parsed, clamped numbers from it,
 * so bad input never yields an error.
 */
package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.utils.CurrencyUtils

/**
 * One row of manually entered purchase data.  [qty]/[cost]/[sell] are raw user input strings and are
 * parsed by [quantity], [unitCost] and [sellPrice].
 */
internal data class ManualRow(
    val key: Long,
    val name: String = "",
    val barcode: String = "",
    val qty: String = "1",
    val cost: String = "",
    val sell: String = "",
    val productId: Long = 0,
    val category: String = "",
    val note: String = "",
) {
    /**
     * True when all text fields except qty are blank, so the default qty of 1 does not count as
     * content.
     */
    val blank get() = name.isBlank() && barcode.isBlank() && cost.isBlank() && sell.isBlank() && category.isBlank()
    /**
     * "0", "-3" or "abc" all give 1.
     */
    val quantity get() = qty.trim().toIntOrNull()?.coerceAtLeast(1) ?: 1
    /**
     * Unparsable or negative input gives 0.0.
     */
    val unitCost get() = CurrencyUtils.parseAmount(cost)?.coerceAtLeast(0.0) ?: 0.0
    val sellPrice get() = CurrencyUtils.parseAmount(sell)?.coerceAtLeast(0.0) ?: 0.0
}
