/*
 * Key handler for a purchase line row that reads the code from codeText and
 * passes it to onSetBarcode when Enter or NumPad Enter goes down.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

// Applies the typed barcode on Enter key down, unless the text is blank.
internal class PurchaseLineRowKeyHandler(private val onSetBarcode: (String) -> Unit, private val codeText: MutableState<String>) : (KeyEvent) -> Boolean {
    /**
     * The text is read twice, once for the blank check and once for the callback. Blank text
     * returns false, leaving the event unconsumed.
     */
    override fun invoke(e: KeyEvent): Boolean = if ((e.key == Key.Enter || e.key == Key.NumPadEnter) && e.type == KeyEventType.KeyDown && codeText.value.isNotBlank()) { onSetBarcode(codeText.value); true } else false
}
