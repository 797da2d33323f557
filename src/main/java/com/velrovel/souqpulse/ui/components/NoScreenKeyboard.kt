/*
 * Marks a part of a screen whose fields are driven by the dialog's own number pad, so the
 * on-screen keyboard must not open for them. While at least one marked part is on screen,
 * screenKeyboardHeld is true, and the keyboard overlay stays closed. NoScreenKeyboardIf marks its
 * part only while condition is true; the content keeps its state when the condition flips.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

private var keyboardHolds by mutableIntStateOf(0)

/** True while a NoScreenKeyboard part is on screen. */
val screenKeyboardHeld: Boolean get() = keyboardHolds > 0

@Composable
fun NoScreenKeyboard(content: @Composable () -> Unit) = NoScreenKeyboardIf(true, content)

@Composable
fun NoScreenKeyboardIf(condition: Boolean, content: @Composable () -> Unit) {
    DisposableEffect(condition) {
        if (condition) keyboardHolds++
        onDispose { if (condition) keyboardHolds-- }
    }
    content()
}
