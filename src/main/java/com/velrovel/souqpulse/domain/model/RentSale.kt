/*
 * Records a direct asset sale and derives its display number and total from the stored fields.
 */
package com.velrovel.souqpulse.domain.model

import java.util.Locale

/**
 * Record of an asset sold directly to a customer.
 */
data class RentSale(
    val id: Long = 0L,
    val itemId: Long = 0L,           // the RentItem being sold
    val customerId: Long = 0L,
    val qty: Int = 1,
    val unitPrice: Double = 0.0,
    val discount: Double = 0.0,
    val payMethod: String = "CASH",
    val atMs: Long = 0L,
    val note: String = "",
) {
    /**
     * Zero-pads the id to four digits, so id 7 gives S-0007.
     */
    val number: String get() = String.format(Locale.US, "S-%04d", id)
    /**
     * Clamps a negative net to 0.0, then rounds to three decimals: qty 3 at 5.0 less 1.2344 gives
     * 13.766.
     */
    val total: Double get() = Math.round((unitPrice * qty - discount).coerceAtLeast(0.0) * 1000) / 1000.0
}
