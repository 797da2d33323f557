/*
 * Saves a transaction's wallet details to WalletStore.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.utils.WalletInfo
import com.velrovel.souqpulse.utils.WalletStore

/**
 * Stores the wallet info of a transaction, stamped with its id and sale time;
 * a fresh entry is created when none is given.
 */
internal fun putWallet(w: WalletInfo?, txId: Long, saleTime: Long) {
    // copy overrides any id and atMs already carried by w, so the stored entry always
    // matches the arguments.
    WalletStore.put(
        (w ?: WalletInfo(txId)).copy(id = txId, atMs = saleTime),
    )
}
