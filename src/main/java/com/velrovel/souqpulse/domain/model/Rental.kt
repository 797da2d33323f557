/*
 * Models one rental record and derives its display number and the amount still owed, with a
 * different formula once a return time is set.
 */
package com.velrovel.souqpulse.domain.model

import java.util.Locale

data class Rental(
    val id: Long = 0,
    val itemId: Long = 0,
    val customerId: Long = 0,
    val startMs: Long = 0,
    val dueMs: Long = 0,
    val deposit: Double = 0.0,
    val paid: Double = 0.0,     // total received (incl. deposit)
    val rent: Double = 0.0,
    val note: String = "",
    // Filled on return; 0 while the rental is open.
    val returnedMs: Long = 0,
    val lateFee: Double = 0.0,
    val returnNote: String = "",
    val payMethod: String = "CASH",
    val discount: Double = 0.0,
    val vat: Double = 0.0,
    val returnPay: String = "",        // payment on return; blank or "DUE" when still owed
    val qty: Int = 1,
) {
    /**
     * Zero-pads to four digits and uses ASCII digits whatever the device locale, so id 7 gives
     * RT-0007; ids above 9999 simply print wider.
     */
    val number: String get() = "RT-%04d".format(Locale.US, id)
    val isOpen: Boolean get() = returnedMs == 0L
    // Net rent plus deposit less what was paid, rounded to 3 decimals, never negative.
    val unpaid: Double get() = Math.round((rent - discount + vat + deposit - paid).coerceAtLeast(0.0) * 1000) / 1000.0
    val due: Double get() {
        if (isOpen) return unpaid
        // Settled on return: nothing is left owing.
        if (returnPay.isNotBlank() && returnPay != "DUE") return 0.0
        val subtotal = rent - discount + vat + lateFee
        // The deposit's share of paid is set aside and only the excess counts against charges; for
        // example, rent 10, late fee 2, deposit 5 and paid 15 leave 12 - 10 = 2 due.
        val paidCounted = (paid - deposit).coerceAtLeast(0.0)
        return Math.round((subtotal - paidCounted).coerceAtLeast(0.0) * 1000) / 1000.0
    }
}
