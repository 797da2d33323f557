/*
 * Turns an Enter press into adding a new product line. The class is itself a (KeyEvent) -> Boolean
 * function, so it can be passed wherever a key-event lambda is expected. It forwards the captured
 * callback, barcode and form states unchanged to newProductRowAdd.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import com.velrovel.souqpulse.domain.model.PurchaseLine

// Adds the new product line when Enter (or NumPad Enter) is pressed down.
internal class NewProductRowKeyHandler(
    private val onAdd: (PurchaseLine) -> Unit, private val barcode: String,
    private val nameState: MutableState<String>, private val nameArState: MutableState<String>,
    private val serialsState: MutableState<List<String>>, private val costState: MutableState<String>,
    private val sellState: MutableState<String>, private val categoryState: MutableState<String>,
) : (KeyEvent) -> Boolean {
    /**
     * Only KeyDown is matched, so the KeyUp of the same press does not add a second line.
     * Returning true consumes the event, and false leaves it for other handlers.
     */
    override fun invoke(e: KeyEvent): Boolean = if ((e.key == Key.Enter || e.key == Key.NumPadEnter) && e.type == KeyEventType.KeyDown) {
        newProductRowAdd(onAdd, barcode, nameState, nameArState, serialsState, costState, sellState, categoryState); true
    } else false
}
