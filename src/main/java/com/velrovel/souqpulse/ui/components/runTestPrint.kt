/*
 * A thin suspend wrapper that returns the test-receipt outcome pair unchanged.
 */
package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.presentation.viewmodel.PosSettings
import com.velrovel.souqpulse.utils.EscPosHardwarePrinter

suspend fun runTestPrint(settings: PosSettings): Pair<Boolean, String> {
    return EscPosHardwarePrinter.sendTestPrint(settings)
}
