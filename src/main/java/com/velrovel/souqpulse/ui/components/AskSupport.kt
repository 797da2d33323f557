/*
 * Asks one support question through the supplied callback and writes the outcome into Compose
 * state. The asking flag is cleared first, then an ok reply is stored or its message becomes the
 * error.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState

import com.velrovel.souqpulse.utils.WebSyncManager

internal suspend fun askSupport(
    onAsk: suspend (String, String) -> WebSyncManager.SupportReply,
    q: String,
    lang: String,
    asking: MutableState<Boolean>,
    reply: MutableState<WebSyncManager.SupportReply?>,
    couldNotAnswer: String,
    error: MutableState<String?>,
) {
    // Any throw from onAsk becomes a failed reply carrying the exception message.
    val r = runCatching { onAsk(q, lang) }.getOrElse {
        WebSyncManager.SupportReply(false, "", false, it.message ?: "", false)
    }
    asking.value = false
    // A blank failure message falls back to couldNotAnswer, so the error text is never empty.
    if (r.ok) reply.value = r else error.value = r.message.ifBlank { couldNotAnswer }
}
