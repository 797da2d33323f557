/*
 * Wraps camera discovery in one suspend call that returns every camera found.
 */
package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.utils.OrderCamera

internal suspend fun discoverCameras(): OrderCamera.Discovery = OrderCamera.discoverAll()
