/*
 * Sends the asked text, language and shop email through a suspend callback, clears the sending
 * flag, then sets either a success note or an error message.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState

internal suspend fun sendSupport(
    onSend: suspend (String, String, String) -> Pair<Boolean, String>,
    lang: String,
    shopEmail: String,
    askedText: MutableState<String>,
    sending: MutableState<Boolean>,
    sentToSupport: String,
    sentNote: MutableState<String?>,
    error: MutableState<String?>,
) {
    // Any throw from onSend becomes (false, message) instead of propagating.
    val (ok, msg) = runCatching { onSend(askedText.value, lang, shopEmail) }
        .getOrElse { false to (it.message ?: "") }
    sending.value = false
    // On success a blank message is replaced by sentToSupport; on failure the message is stored
    // unchanged.
    if (ok) sentNote.value = msg.ifBlank { sentToSupport } else error.value = msg
}
