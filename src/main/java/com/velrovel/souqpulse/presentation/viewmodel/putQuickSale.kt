/*
 * Saves a transaction's quick-sale costs, keyed by barcode, to QuickSaleStore under its id.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.utils.QuickSaleStore

/**
 * Stores the quick-sale item costs of a recorded transaction.
 */
internal fun putQuickSale(txId: Long, quick: Map<String, Double>) {
    QuickSaleStore.put(txId, quick)
}
