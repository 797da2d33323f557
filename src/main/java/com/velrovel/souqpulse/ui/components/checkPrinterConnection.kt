/*
 * Probes printer reachability on the IO dispatcher and publishes the result to Compose state,
 * bracketed by a busy flag.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState

import com.velrovel.souqpulse.utils.PrinterLink
import com.velrovel.souqpulse.presentation.viewmodel.PosSettings

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun checkPrinterConnection(
    isCheckingConnection: MutableState<Boolean>,
    link: PrinterLink,
    settings: PosSettings,
    isConnected: MutableState<Boolean>
) {
    isCheckingConnection.value = true
    val connected = withContext(Dispatchers.IO) {
        printerConnected(link, settings)
    }
    // The status is stored before the busy flag clears, so a finished check never shows an old
    // status.
    isConnected.value = connected
    isCheckingConnection.value = false
}
