/*
 * Bundles one text-input session: Compose snapshot state for the text and the box bounds, plus
 * fixed IME options and callbacks that receive edit commands and IME actions.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.text.input.EditCommand
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.ImeOptions
import androidx.compose.ui.text.input.TextFieldValue

/**
 * Live text input session: the current [value], the IME options and callbacks for edit
 * commands and IME actions.
 *
 * [boxRect] holds the focused box's bounds, or null while none is known.
 */
class TypingSession(
    initial: TextFieldValue,
    val imeOptions: ImeOptions,
    val onEditCommand: (List<EditCommand>) -> Unit,
    val onImeAction: (ImeAction) -> Unit,
) {
    /**
     * Starts as initial; the class never applies edit commands to it, so whoever handles
     * onEditCommand must write the result back.
     */
    var value by mutableStateOf(initial)
    var boxRect by mutableStateOf<Rect?>(null)
}
