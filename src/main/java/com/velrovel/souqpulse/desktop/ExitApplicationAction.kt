/*
 * Wraps the application exit as a no-argument function value.
 */
package com.velrovel.souqpulse.desktop

import androidx.compose.ui.window.ApplicationScope

// Quits the application through the held ApplicationScope.
internal class ExitApplicationAction(
    private val receiver: ApplicationScope,
) : () -> Unit {
    /**
     * Calls exitApplication on the scope that was captured at construction.
     */
    override fun invoke() = receiver.exitApplication()
}
