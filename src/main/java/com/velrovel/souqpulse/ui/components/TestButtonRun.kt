/*
 * Runs a device test and stores its Result, whether success or failure, for the UI. It then clears
 * the busy flag.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState

import com.velrovel.souqpulse.utils.Attendance

internal suspend fun testButtonRun(
    test: suspend (Attendance.Device) -> Result<String>,
    d: Attendance.Device,
    result: MutableState<Result<String>?>,
    busy: MutableState<Boolean>
) {
    result.value = test(d)
    busy.value = false
}
