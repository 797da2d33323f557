/*
 * Enumerates printers on the IO dispatcher, then assigns the list and the default name to Compose
 * state back on the caller's context.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadPrinters(
    systemPrinters: MutableState<List<String>>,
    defaultPrinter: MutableState<String?>
) {
    val (all, def) = withContext(Dispatchers.IO) { enumeratePrinters() }
    systemPrinters.value = all
    defaultPrinter.value = def
}
