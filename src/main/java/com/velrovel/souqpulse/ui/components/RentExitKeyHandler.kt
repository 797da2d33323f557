/*
 * Serves as a key-event callback that closes the screen on Escape; true marks the event consumed,
 * false lets other handlers receive it.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key

import com.velrovel.souqpulse.domain.model.Rental

// Escape dismisses the screen only when no return is in progress and there is no logout action.
internal class RentExitKeyHandler(
    private val onLogout: (() -> Unit)?,
    private val onDismiss: () -> Unit,
    private val returning: MutableState<Rental?>,
) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        // Only KeyDown counts, so KeyUp and every other event fall through unhandled.
        if (e.type == KeyEventType.KeyDown && e.key == Key.Escape && returning.value == null && onLogout == null) {
            onDismiss(); return true
        }
        return false
    }
}
