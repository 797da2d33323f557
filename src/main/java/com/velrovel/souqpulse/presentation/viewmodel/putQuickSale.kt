/*
 * Saves a transaction's quick-sale counts, keyed by string, to QuickSaleStore under its id.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.utils.QuickSaleStore

/**
 * Stores the quick-sale item counts of a recorded transaction.
 */
internal fun putQuickSale(txId: Long, quick: Map<String, Double>) {
    QuickSaleStore.put(txId, quick)
}
