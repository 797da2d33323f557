/*
 * Relays every input call to the session that base.startInput opens, and mirrors that session in a
 * TypingSession that tracks the field's latest value and its decoration box in root coordinates.
 * onStart fires when input starts and onStop when it stops. Calls made before startInput or after
 * stopInput do nothing, because inner and current are then null.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.input.EditCommand
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.ImeOptions
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.PlatformTextInputService
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.TextInputService
import androidx.compose.ui.text.input.TextInputSession

/** Forwards text input to [base] and reports each typing session through [onStart] and [onStop]. */
internal class KeyboardTextInput(private val base: TextInputService, private val onStart: (TypingSession) -> Unit, private val onStop: (TypingSession) -> Unit) : PlatformTextInputService {
    private var inner: TextInputSession? = null
    private var current: TypingSession? = null
    override fun startInput(value: TextFieldValue, imeOptions: ImeOptions, onEditCommand: (List<EditCommand>) -> Unit, onImeActionPerformed: (ImeAction) -> Unit) {
        inner = base.startInput(value, imeOptions, onEditCommand, onImeActionPerformed)
        val ts = TypingSession(value, imeOptions, onEditCommand, onImeActionPerformed); onStart(ts); current = ts
    }
    /**
     * Current is cleared only after onStop runs, so the listener still gets the ending session,
     * and a second stopInput triggers nothing.
     */
    override fun stopInput() { inner?.dispose(); inner = null; val c = current; if (c != null) onStop(c); current = null }
    override fun showSoftwareKeyboard() { inner?.showSoftwareKeyboard() }
    override fun hideSoftwareKeyboard() { inner?.hideSoftwareKeyboard() }
    /**
     * Keeps the session's value in step with each state the field pushes.
     */
    override fun updateState(oldValue: TextFieldValue?, newValue: TextFieldValue) { inner?.updateState(oldValue, newValue); current?.value = newValue }
    override fun notifyFocusedRect(rect: Rect) { inner?.notifyFocusedRect(rect) }
    override fun updateTextLayoutResult(textFieldValue: TextFieldValue, offsetMapping: OffsetMapping, textLayoutResult: TextLayoutResult, textFieldToRootTransform: (Matrix) -> Unit, innerTextFieldBounds: Rect, decorationBoxBounds: Rect) {
        inner?.updateTextLayoutResult(textFieldValue, offsetMapping, textLayoutResult, textFieldToRootTransform, innerTextFieldBounds, decorationBoxBounds)
        val c = current ?: return
        val m = Matrix()
        textFieldToRootTransform(m)
        // Maps the box from field-local to root coordinates: a field translated by (0, 300) moves
        // a box top of 0 to 300.
        val r = m.map(decorationBoxBounds)
        // Assigning only on change avoids a redundant write on every layout pass.
        if (c.boxRect != r) c.boxRect = r
    }
}
