/*
 * Keeps one item row's editable fields as Compose state, so editing any field recomposes whatever
 * reads it.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** One raw item row captured at stock-in. SELL starts blank; the row goes to stock by default. */
internal class ItemDraft(name: String = "", serial: String = "", condition: String = "", qty: String = "1", price: String = "", barcode: String = "") {
    var name by mutableStateOf(name); var serial by mutableStateOf(serial); var condition by mutableStateOf(condition)
    /**
     * Barcode is fixed once built; sell always starts blank and toStock true, because the
     * constructor takes neither.
     */
    var qty by mutableStateOf(qty); var price by mutableStateOf(price); val barcode: String = barcode; var sell by mutableStateOf(""); var toStock by mutableStateOf(true)
}
