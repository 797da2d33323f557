/*
 * Turns the login form's shared state into a key callback. Enter and keypad Enter on key-down run
 * attemptLogin, passing every state holder and callback through unchanged. Other keys return
 * false, so they reach other handlers.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.velrovel.souqpulse.domain.model.StaffUser
import com.velrovel.souqpulse.utils.AppLanguage
import kotlinx.coroutines.CoroutineScope

fun LoginEnterKeyHandler(
    lang: AppLanguage,
    onSignInOnline: (String, String) -> Unit,
    scope: CoroutineScope,
    checking: MutableState<Boolean>,
    lockedUntil: MutableState<Long>,
    errorMessage: MutableState<String>,
    passwordOrPin: MutableState<String>,
    useUsernameLogin: MutableState<Boolean>,
    username: MutableState<String>,
    onlineCheck: MutableState<Boolean>,
    onLoginSuccess: (StaffUser) -> Unit,
    failedAttempts: MutableState<Int>,
    otherShop: MutableState<Triple<String, String, String>?>
): (KeyEvent) -> Boolean = handler@{ event ->
    if (event.key != Key.Enter && event.key != Key.NumPadEnter) return@handler false
    // Only key-down starts a login, so one press, which also delivers a key-up, makes a single
    // attempt.
    if (event.type == KeyEventType.KeyDown) {
        attemptLogin(
            lang = lang, onSignInOnline = onSignInOnline, scope = scope,
            checking = checking, lockedUntil = lockedUntil, errorMessage = errorMessage,
            passwordOrPin = passwordOrPin, useUsernameLogin = useUsernameLogin, username = username,
            onlineCheck = onlineCheck,
            onLoginSuccess = onLoginSuccess, failedAttempts = failedAttempts,
            otherShop = otherShop
        )
    }
    // Both Enter events, including key-up, are reported consumed, so no other handler acts on
    // them.
    true
}
