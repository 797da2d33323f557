/*
 * Turns a window size in dp and a zoom percentage into one UI scale factor. scale is the only
 * entry point, and it keeps no state.
 */
package com.velrovel.souqpulse.utils

/**
 * One scale factor for the whole window.
 *
 * Windows smaller than 1100×700 shrink proportionally (never below 0.6×);
 * larger windows grow by a capped 1.0–1.3× factor measured against 1500×900.
 * The user zoom ([zoom], 60–150%) multiplies the auto factor and the result
 * is clamped into the 0.5–1.8× band.
 */
object ScreenFit {

    /** The allowed zoom range, in percent. */
    const val MIN_ZOOM = 60
    const val MAX_ZOOM = 150
    const val ZOOM_STEP = 10

    private const val FIT_W = 1100f
    private const val FIT_H = 700f
    private const val BIG_W = 1500f
    private const val BIG_H = 900f

    fun scale(widthDp: Float, heightDp: Float, zoom: Int = 100): Float {
        // An unmeasured size skips the auto factor and returns the raw zoom without clamping, so
        // zoom 200 gives 2.0.
        if (widthDp <= 0f || heightDp <= 0f) return zoom / 100f
        val auto = if (widthDp >= FIT_W && heightDp >= FIT_H) {
            // A 1800×900 window gives min(1.2, 1.0) = 1.0, and 1950×1170 gives 1.3.
            minOf(widthDp / BIG_W, heightDp / BIG_H).coerceIn(1f, 1.3f)
        } else {
            // An 880×700 window gives min(0.8, 1.0) = 0.8, and 440×280 is held at 0.6.
            minOf(widthDp / FIT_W, heightDp / FIT_H).coerceAtLeast(0.6f)
        }
        // The user zoom can never take the effective scale outside the 0.5–1.8× band.
        return (auto * zoom.coerceIn(MIN_ZOOM, MAX_ZOOM) / 100f).coerceIn(0.5f, 1.8f)
    }
}
