package com.velrovel.souqpulse.ui.components

/**
 * Suspending wrapper that fetches a fresh barcode from [newBarcode].
 */
internal suspend fun fetchBarcode(newBarcode: suspend () -> String): String = newBarcode()
