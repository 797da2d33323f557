/*
 * A single mutable flag, shared process-wide through the object and false until set.
 */
package com.velrovel.souqpulse.ui.components

/**
 * Whether the settings window opens full screen.
 */
object SettingsWindowPrefs {
    var fullScreen: Boolean = false
}
