/*
 * Records one amount paid to a supplier company, with its source, the person who recorded it and
 * its branch.
 */
package com.velrovel.souqpulse.domain.model

/**
 * purchaseId and branchId default to 0 when no purchase or branch is given.
 */
data class SupplierPayment(
    val id: Long = 0,
    val timestamp: String = "",
    val supplierCompany: String,
    val amount: Double,
    /** Where this was paid from; defaults to "CASH". */
    val paidFrom: String = "CASH",
    val note: String = "",
    /** Who recorded/paid it. */
    val paidBy: String = "",
    val purchaseId: Long = 0,
    /** Branch it was paid from. */
    val branchId: Long = 0
)
