/*
 * Searches the LAN for a hub by uid on the IO dispatcher, then reports the result through Compose
 * state and, on success, updates the settings.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState
import com.velrovel.souqpulse.presentation.viewmodel.PosSettings
import com.velrovel.souqpulse.utils.LanHub
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun checkShopNetwork(
    onSettingsChange: (PosSettings) -> Unit,
    settings: PosSettings,
    foundText: String,
    notFoundText: String,
    uid: String,
    busy: MutableState<Boolean>,
    note: MutableState<Pair<Boolean, String>?>
) {
    val found = withContext(Dispatchers.IO) { LanHub.find(uid) }
    busy.value = false
    if (found.isNotEmpty()) {
        // With several matches, the first address becomes lanHubAddress and is appended to
        // foundText for the note.
        onSettingsChange(settings.copy(lanHubAddress = found.first()))
        note.value = true to (foundText + found.first())
    } else {
        note.value = false to notFoundText
    }
}
