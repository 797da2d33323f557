/*
 * Adapts the application exit to a plain no-argument callback.
 */
package com.velrovel.souqpulse.desktop

import androidx.compose.ui.window.ApplicationScope

/** Quits the application through the held [ApplicationScope]. */
internal class ExitApplicationCallback(private val receiver: ApplicationScope) : () -> Unit {
    /**
     * Every invoke calls exitApplication on the same captured scope.
     */
    override fun invoke() = receiver.exitApplication()
}
