/*
 * Repeats a bring-to-front and focus request on a schedule after open.
 */
package com.velrovel.souqpulse.desktop

import androidx.compose.ui.awt.ComposeWindow

import javax.swing.SwingUtilities

import kotlinx.coroutines.delay

/**
 * Brings the window to the front and re-focuses its content several times
 * shortly after open, each time on the Swing event thread.
 */
internal suspend fun repeatFocusWindow(awtWindow: ComposeWindow) {
    // Delays add up, so the requests land about 0.3 s, 1.2 s and 2.7 s after the call.
    for (delayMs in longArrayOf(300, 900, 1500)) {
        delay(delayMs)
        SwingUtilities.invokeLater {
            awtWindow.toFront()
            focusScreenComponent(awtWindow)
        }
    }
}
