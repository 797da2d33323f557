/*
 * Drives the customer pole display.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.utils.CustomerPoleDisplay
import kotlinx.coroutines.delay

/** Shows the welcome text on the pole display, optionally after a wait. */
suspend fun PosViewModel.updatePoleDisplay(
    delayMs: Long
) {
    if (delayMs > 0) delay(delayMs)
    // Settings are read after the wait, so changes made during the delay are shown.
    CustomerPoleDisplay.showWelcome(_settings.value)
}
