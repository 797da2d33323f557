/*
 * Records one till sale, refund or payout with its money fields and cart lines. The kind is read
 * from the payment-method prefix, so any tag starting with RETURN marks a refund even when it
 * carries a suffix.
 */
package com.velrovel.souqpulse.domain.model

data class Transaction(
    val id: Long = 0,
    val timestamp: String,
    val subtotal: Double, // Pre-VAT total of all cart items combined
    val vatAmount: Double,
    val totalAmount: Double, // Subtotal + VAT (The final charged amount)
    val paymentMethod: String,
    val customerId: Long? = null,
    val pointsRedeemed: Int = 0,
    val pointsEarned: Int = 0,
    val items: List<CartItem> = emptyList(),
    val timestampMillis: Long = 0L,
    val discountAmount: Double = 0.0, // Total discounts deducted
    val tenderedAmount: Double = 0.0, // Handed cash by customer
    val changeDue: Double = 0.0,      // Change returned to customer
    val cashierName: String = "",
    val branchId: Long = 0, // Which branch this sale happened at
    val returnOfId: Long = 0, // if this sale is a RETURN of transaction id X (0 = normal sale)
    val remoteRef: String = ""
) {
    // True when this row is a sale RETURN (refund) that offsets an earlier
    // sale — it carries negative money fields.
    val isReturn: Boolean get() = paymentMethod.startsWith("RETURN")

    // Cash paid OUT — a "PAYOUT" payment method, or a negative total
    // that isn't a return.
    val isPayout: Boolean
        get() = paymentMethod.startsWith("PAYOUT") || (totalAmount < 0 && !isReturn)

    /**
     * Every tag here starts with RETURN, so isReturn is true for each and isPayout is false,
     * whatever the sign of totalAmount.
     */
    companion object {
        /** Payment-method tags used by the refund flow. */
        const val RETURN_METHOD = "RETURN"
        // The part after the colon varies per tag, but only the prefix is tested by this class.
        const val RETURN_TO_DUE = "RETURN:DUE"
        const val RETURN_CARD = "RETURN:CARD"
        const val RETURN_WALLET = "RETURN:WALLET"
    }
}
