/*
 * Runs a format in three stages: local key check, server call, then scheduling the local format.
 * Any failed stage sets a message, clears busy and returns; only full success sets closing.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Checks the entered key, asks the server to format and, on success,
 *  schedules the local format and tells the UI to close. */
internal suspend fun formatDeleteData(
    fmtFailTemplate: String,
    fmtKeyState: MutableState<String>,
    fmtMsgState: MutableState<String>,
    fmtBusyState: MutableState<Boolean>,
    formatServer: suspend () -> Pair<Boolean, String>,
    fmtClosingState: MutableState<Boolean>,
) {
    val (ok, msg) = withContext(Dispatchers.Default) { checkFmtKey(fmtKeyState) }
    // Emptied right after the check, on pass or failure alike.
    fmtKeyState.value = ""
    if (!ok) {
        fmtMsgState.value = msg; fmtBusyState.value = false; return
    }
    val (srvOk, srvMsg) = withContext(Dispatchers.IO) { serverFormatCall(formatServer) }
    if (!srvOk) {
        // Every "%s" becomes the server message, so "Failed: %s" with "timeout" reads "Failed:
        // timeout".
        fmtMsgState.value = fmtFailTemplate.replace("%s", srvMsg)
        fmtBusyState.value = false; return
    }
    val scheduled = withContext(Dispatchers.IO) { scheduleFormatCall() }
    // Cleared before the fold, so busy ends false either way.
    fmtBusyState.value = false
    scheduled.fold(
        onSuccess = { fmtClosingState.value = true },
        onFailure = { fmtMsgState.value = it.message ?: "Could not start the format" },
    )
}
