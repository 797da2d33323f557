/*
 * Device-settings helpers that export the scale PLU file and report the outcome into exportMsg,
 * and list serial ports.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState

import com.velrovel.souqpulse.domain.model.Product
import com.velrovel.souqpulse.presentation.viewmodel.PosSettings
import com.velrovel.souqpulse.utils.PrinterLink
import com.velrovel.souqpulse.utils.ScalePlu

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Export the scale PLU file, reveal it in Explorer and show where it landed.
internal suspend fun exportScale(
    savedText: String, failText: String, products: List<Product>,
    settings: PosSettings, exportMsg: MutableState<Pair<Boolean, String>?>,
) {
    // The export runs on the IO dispatcher, and a null file means it failed.
    val file = withContext(Dispatchers.IO) { ScalePlu.export(products, settings) }
    exportMsg.value = if (file != null) {
        // runCatching swallows a failed Explorer launch, so the export is still reported as saved.
        runCatching { Runtime.getRuntime().exec(arrayOf("explorer.exe", "/select,", file.absolutePath)) }
        true to "$savedText: ${file.absolutePath}"
    } else false to failText
}

/**
 * Calls PrinterLink.ports directly, with no dispatcher switch.
 */
internal suspend fun loadSerialPorts(): List<PrinterLink.Port> = PrinterLink.ports()
