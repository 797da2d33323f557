/*
 * Makes the hardware Enter key step focus to the next field, so the rows can be filled in from the
 * keyboard.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class ManualPurchaseItemsDialogEnterKey(
    private val focus: FocusManager
) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean =
        if ((e.key == Key.Enter || e.key == Key.NumPadEnter) && e.type == KeyEventType.KeyDown) {
            // Returning true consumes the Enter press; every other key returns false and passes
            // on.
            focus.moveFocus(FocusDirection.Next); true
        } else false
}
