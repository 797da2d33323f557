/*
 * Ends the window-showing hook when its effect leaves composition.
 */
package com.velrovel.souqpulse.desktop

import androidx.compose.runtime.DisposableEffectResult

/** A DisposableEffectResult that resets [showWindow] to a no-op when disposed. */
internal class ShowWindowOnDispose : DisposableEffectResult {
    /**
     * After this, calling showWindow does nothing.
     */
    override fun dispose() { showWindow = {} }
}
