/*
 * Takes one delete attempt through shared Compose state: busy turns false on every path, failures
 * go to keyMessage, and success closes the key prompt, fills done and empties the selection.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.velrovel.souqpulse.utils.AuthManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Checks the entered master key, then clears the chosen data sets on the IO dispatcher.
internal suspend fun deleteDataTabClearAction(
    key: MutableState<String>,
    keyMessage: MutableState<String?>,
    busy: MutableState<Boolean>,
    clearData: suspend (Set<String>) -> String,
    chosen: SnapshotStateList<String>,
    askKey: MutableState<Boolean>,
    doneTemplate: String,
    done: MutableState<String?>,
    reload: MutableState<Int>
) {
    val (ok, msg) = withContext(Dispatchers.Default) {
        AuthManager.checkMasterKey(key.value)
    }
    // Blanked before branching, so the typed key is cleared on both success and failure.
    key.value = ""
    if (ok) {
        val backup = withContext(Dispatchers.IO) {
            // runCatching turns a thrown failure into a Result handled below, so it does not
            // escape this function.
            runCatching { clearData(chosen.toSet()) }
        }
        busy.value = false
        backup.onSuccess { value ->
            askKey.value = false
            done.value = doneText(doneTemplate, value)
            chosen.clear()
            // A new counter value, such as 3 becoming 4, signals whatever watches reload.
            reload.value = reload.value + 1
        }
        backup.onFailure { e ->
            done.value = null
            keyMessage.value = e.message ?: "Could not delete"
        }
    } else {
        keyMessage.value = msg
        busy.value = false
    }
}
