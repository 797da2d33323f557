/*
 * Adds two focus helpers for forms: one intercepts Enter presses before the focused child sees
 * them and either runs a screen's action or moves focus forward, and the other removes an element
 * from focus traversal.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager

/**
 * Makes Enter (without Shift) move focus to the next field.
 * Optional onEnter lets a screen provide a custom action instead.
 */
fun Modifier.enterGoesNext(onEnter: (() -> Unit)? = null): Modifier = composed {
    val fm = LocalFocusManager.current
    // Keyed on onEnter and the focus manager, so the handler is rebuilt whenever either changes.
    val handler = remember(onEnter, fm) {
        { e: KeyEvent ->
            if (e.type == KeyEventType.KeyDown &&
                (e.key == Key.Enter || e.key == Key.NumPadEnter) &&
                !e.isShiftPressed
            ) {
                if (onEnter != null) onEnter() else fm.moveFocus(FocusDirection.Next)
                // Returning true consumes the KeyDown, while KeyUp, Shift+Enter and other keys
                // return false and still reach the child.
                true
            } else false
        }
    }
    onPreviewKeyEvent(handler)
}

/** Excludes the element from focus traversal. */
fun Modifier.skipFocus(): Modifier = focusProperties { canFocus = false }
