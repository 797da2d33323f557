/*
 * Delegates to the camera snapshot call, returning the image bytes or the failure.
 */
package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.utils.OrderCamera

internal suspend fun fetchCameraSnapshot(c: OrderCamera.Camera): Result<ByteArray> =
    OrderCamera.snapshot(c)
