/*
 * Runs camera discovery off the main thread, stores what it found, then clears the busy flag.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState
import com.velrovel.souqpulse.utils.OrderCamera
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadCameras(
    result: MutableState<OrderCamera.Discovery?>,
    busy: MutableState<Boolean>,
) {
    // Only the discovery runs on the IO dispatcher; the two state writes below run back on the
    // caller's context.
    val d = withContext(Dispatchers.IO) { discoverCameras() }
    result.value = d
    busy.value = false
}
