/*
 * String constants naming the three allowed on-screen keyboard settings: AUTO, ON and OFF.
 */
package com.velrovel.souqpulse.ui.components

/**
 * Values of the on-screen keyboard preference.
 */
object ScreenKeyboard {
    const val AUTO = "AUTO"
    const val ON   = "ON"     // always show the touch keyboard
    const val OFF  = "OFF"    // never show it (physical keyboard only)
}
