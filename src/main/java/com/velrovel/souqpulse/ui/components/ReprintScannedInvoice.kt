/*
 * Turns a scanned transaction into the Compose state that drives the receipt dialog.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState

import com.velrovel.souqpulse.domain.model.Transaction
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel
import com.velrovel.souqpulse.utils.ReceiptData

// Opens the receipt dialog for a scanned invoice, then clears the scan.
internal suspend fun Transaction?.reprintScannedInvoice(
    viewModel: PosViewModel,
    activeReceiptData: MutableState<ReceiptData?>,
    receiptSourceTx: MutableState<Transaction?>,
    showReceiptDialog: MutableState<Boolean>
) {
    // A null receiver means nothing was scanned, so no state changes and the scan is not
    // dismissed.
    val tx = this ?: return
    activeReceiptData.value = viewModel.reprintTransactionReceipt(tx)
    receiptSourceTx.value = tx
    showReceiptDialog.value = true
    // Dismissal runs only after the receipt data, source transaction and dialog flag are all set.
    viewModel.dismissScannedInvoice()
}
