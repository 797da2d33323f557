/*
 * Ties a quick sale to a repair job: the charge's cost is recorded in QuickSaleStore under the
 * sale id, then a job already marked delivered is filed carrying that id.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.domain.model.Product
import com.velrovel.souqpulse.domain.model.RepairJob
import com.velrovel.souqpulse.domain.model.ServiceCharges
import com.velrovel.souqpulse.utils.QuickSaleStore
import com.velrovel.souqpulse.utils.ServiceJobStore

/**
 * Records the quick charge's cost under its barcode for the sale id and files
 * the matching delivered repair job.
 */
internal suspend fun PosViewModel.quickServiceJob(
    txId: Long, product: Product?, name: String, cost: Double, stamp: String,
    device: String, charge: Double, note: String, by: String, ref: String
): RepairJob {
    // A known product supplies its own barcode; otherwise ServiceCharges derives one from the
    // service name.
    val barcode = product?.barcode ?: ServiceCharges.barcodeFor(name)
    // Only this one barcode-to-cost entry is passed for txId.
    QuickSaleStore.put(txId, mapOf(barcode to cost))
    // stamp fills createdAt, readyAt and deliveredAt alike, and charge is both estimate and
    // final amount, so the job is finished as soon as it is filed.
    return ServiceJobStore.add(
        RepairJob(
            createdAt = stamp, device = device,
            service = name, estimate = charge, note = note,
            receivedBy = by, status = "DELIVERED", readyAt = stamp, deliveredAt = stamp,
            finalCharge = charge, cost = cost, remoteNumber = ref,
            quick = true, invoiceId = txId
        )
    )
}
