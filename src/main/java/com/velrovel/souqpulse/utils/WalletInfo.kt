package com.velrovel.souqpulse.utils

/** A wallet payment entry: the wallet, its transaction id, the payer, a note and the time in ms. */
data class WalletInfo(
    val id: Long,
    val wallet: String = "",
    val txnId: String = "",
    val payer: String = "",
    val note: String = "",
    val atMs: Long = 0L,
)
