/*
 * Builds a key callback for the manager authorization prompt. Enter or keypad Enter on key-down
 * calls submitManagerAuthorization with the entered input, the shared checking, attempt and error
 * state, and the tooMany and wrong messages. Other keys return false so they reach other handlers.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope

fun ManagerAuthorizationKeyHandler(
    tooMany: String,
    scope: CoroutineScope,
    checking: MutableState<Boolean>,
    failedAttempts: MutableState<Int>,
    errorMessage: MutableState<String>,
    input: MutableState<String>,
    onAuthorized: () -> Unit,
    wrong: String
): (KeyEvent) -> Boolean = handler@{ event ->
    if (event.key != Key.Enter && event.key != Key.NumPadEnter) return@handler false
    // Key-up is ignored, so one press submits once.
    if (event.type == KeyEventType.KeyDown) {
        submitManagerAuthorization(
            tooMany = tooMany,
            scope = scope,
            checking = checking,
            failedAttempts = failedAttempts,
            errorMessage = errorMessage,
            input = input,
            onAuthorized = onAuthorized,
            wrong = wrong
        )
    }
    true
}
