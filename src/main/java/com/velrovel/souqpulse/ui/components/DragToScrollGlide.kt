package com.velrovel.souqpulse.ui.components

import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.foundation.gestures.animateScrollBy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Drag-stop handler for a scroll drag: turns the release [velocity] into one damped glide of
 * [state], launched in [scope]. Glides of 20px or less are ignored.
 */
fun dragToScrollGlide(
    scope: CoroutineScope,
    state: ScrollableState,
): suspend CoroutineScope.(velocity: Float) -> Unit = { velocity ->
    val glide = -velocity * 0.18f     // damped, opposite to the drag velocity
    if (kotlin.math.abs(glide) > 20f) scope.launch { state.animateScrollBy(glide, tween(450)) }
}
