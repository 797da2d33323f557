/*
 * invoke has two steps: it always stores the payment, then tries to build the receipt PDF. The
 * stored record uses the trimmed company and note plus the active branch. The receipt uses
 * fullNote and a balance recomputed from the store.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.domain.model.SupplierBook
import com.velrovel.souqpulse.domain.model.SupplierPayment
import com.velrovel.souqpulse.utils.PurchaseStore
import com.velrovel.souqpulse.utils.SupplierCard
import java.io.File

/**
 * Records a supplier (سداد) payment through [PurchaseStore.addPayment]
 * and then builds the payment receipt PDF, showing the supplier's
 * balance after this payment.
 *
 * [viewModel] is the [PosViewModel] — passed in so the settings,
 * the active branch and [PosViewModel.baseReceipt] stay reachable.
 */
internal class PaySupplierPaymentAction(
    private val company: String,
    private val clean: Double,
    private val paidFrom: String,
    private val note: String,
    private val by: String,
    /** Non-zero when this payment belongs to a specific purchase. */
    private val purchaseId: Long,
    private val viewModel: PosViewModel,
    /** Note printed on the receipt. */
    private val fullNote: String,
) {
    /**
     * Calling this twice records two payments; nothing here checks for duplicates.
     */
    operator fun invoke(): Result<File?> {
        // Save first, so the balance read below already includes this payment.
        PurchaseStore.addPayment(
            SupplierPayment(
                supplierCompany = company.trim(),
                amount = clean,
                paidFrom = paidFrom,
                note = note.trim(),
                paidBy = by,
                purchaseId = purchaseId,
                branchId = viewModel._activeBranchId.value
            )
        )
        // Only the balance read and the PDF build are wrapped. A failure here returns a failed
        // Result while the payment stays saved; an error from addPayment itself propagates to the
        // caller.
        val payFile = runCatching {
            val remaining = SupplierBook.balance(
                company,
                PurchaseStore.getAll(),
                PurchaseStore.payments(),
                PurchaseStore.returns()
            ).toDouble()
            // The receipt header comes from baseReceipt, using the current settings snapshot.
            SupplierCard.paymentPdf(
                viewModel.baseReceipt(viewModel._settings.value),
                company.trim(),
                clean,
                paidFrom,
                fullNote,
                remaining
            )
        }
        return payFile
    }
}
