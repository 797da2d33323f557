/*
 * Lets F11 switch the window in and out of fullscreen by writing the shared WindowState placement;
 * as a (KeyEvent) -> Boolean it fits wherever a key handler is expected.
 */
package com.velrovel.souqpulse.desktop

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState

/**
 * Toggles fullscreen on F11 anywhere in the window.
 * Returns true to consume the key when it handled it.
 */
internal class FullscreenKeyHandler(
    private val windowState: WindowState,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Requiring KeyDown keeps one press from toggling twice, since the F11 key-up would also
        // match.
        if (event.type == KeyEventType.KeyDown && event.key == Key.F11) {
            windowState.placement = if (windowState.placement == WindowPlacement.Fullscreen)
                // Leaving fullscreen always goes to Maximized, so a window that was floating comes
                // back maximized.
                WindowPlacement.Maximized else WindowPlacement.Fullscreen
            return true
        }
        return false
    }
}
