/*
 * Opens the cash drawer through the ESC/POS hardware printer with the given settings.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.utils.EscPosHardwarePrinter

/** Opens the cash drawer using the given printer settings. */
internal fun openCashDrawerFor(settings: PosSettings) {
    EscPosHardwarePrinter.openCashDrawer(settings)
}
