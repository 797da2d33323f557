/*
 * One dated line in a supplier's history, flagged as a payment or a return, with optional links to
 * a purchase, payment or return record.
 */
package com.velrovel.souqpulse.domain.model

data class SupplierEntry(
    val timestamp: String,
    val amount: Double,
    val isPayment: Boolean,
    val purchaseId: Long?,
    val note: String,
    /** A stock return to the supplier — reduces what we owe. */
    val isReturn: Boolean = false,
    /** Set on a payment line. */
    val paymentId: Long? = null,
    /** Set on a return line. */
    val returnId: Long? = null
)
