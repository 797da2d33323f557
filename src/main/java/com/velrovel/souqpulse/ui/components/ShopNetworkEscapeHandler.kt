/*
 * Turns an Escape key-down into a dismiss call for use as a key event handler.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

// Dismisses the dialog when Escape is pressed and consumes that key event.
class ShopNetworkEscapeHandler(private val onDismiss: () -> Unit) : (KeyEvent) -> Boolean {
    /**
     * Only key-down triggers dismissal, so the matching key-up returns false and stays unconsumed.
     */
    override operator fun invoke(e: KeyEvent): Boolean =
        if (e.type == KeyEventType.KeyDown && e.key == Key.Escape) { onDismiss(); true } else false
}
