/*
 * Fetches one camera's snapshot and decodes the bytes into a Compose bitmap through Skia. If the
 * fetch fails, its message goes into err and the picture is left as it was. busy is cleared once
 * the fetch returns, whether it succeeded or failed.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.velrovel.souqpulse.utils.OrderCamera
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.skia.Image

internal suspend fun loadTestPicture(
    c: OrderCamera.Camera,
    pic: MutableState<ImageBitmap?>,
    err: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    // Only the fetch runs on the IO dispatcher; decoding and the state writes run back on the
    // caller's context.
    withContext(Dispatchers.IO) { fetchCameraSnapshot(c) }
        .onSuccess { bytes ->
            // A snapshot that cannot be decoded leaves the picture empty
            val bmp = runCatching { Image.makeFromEncoded(bytes).toComposeImageBitmap() }
            pic.value = bmp.getOrNull()
        }
        .onFailure { err.value = it.message }
    busy.value = false
}
