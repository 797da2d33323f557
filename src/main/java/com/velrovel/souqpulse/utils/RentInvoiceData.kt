/*
 * Holds everything a rental invoice printout shows and computes the payable total and outstanding
 * balance fresh on each read from the stored amounts.
 */
package com.velrovel.souqpulse.utils

import com.velrovel.souqpulse.domain.model.RentCustomer
import java.awt.image.BufferedImage

/**
 * Rendering-agnostic view of a rental invoice. [total] and [balance] are rounded to three
 * decimals, and [balance] never goes below zero.
 */
data class RentInvoiceData(
    val shopName: String, val shopNameAr: String, val phone: String,
    val vatin: String, val cr: String,
    val logo: BufferedImage?, val currency: String,
    val number: String, val issuedMs: Long, val startMs: Long, val dueMs: Long,
    val customer: RentCustomer,
    val lines: List<RentInvoiceLine>,
    val rent: Double, val discount: Double, val vat: Double, val deposit: Double,
    val paid: Double, val payMethod: String,
    val note: String, val terms: String
) {
    /**
     * Recomputed on every access; for example, rent 10.0, discount 1.0 and VAT 0.5 give 9.5.
     */
    val total: Double get() = Math.round((rent - discount + vat) * 1000) / 1000.0
    /**
     * The deposit is owed on top of the total, and the clamp runs before rounding: total 9.5,
     * deposit 2.0 and paid 15.0 give 0.0.
     */
    val balance: Double get() = Math.round((total + deposit - paid).coerceAtLeast(0.0) * 1000) / 1000.0
}
