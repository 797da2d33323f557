/*
 * Acts as a key-event callback that closes the settings dialog on Escape, handing the shown
 * settings, dismiss callback and both profile states to closeSettingsDialog.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.velrovel.souqpulse.presentation.viewmodel.PosSettings
import com.velrovel.souqpulse.utils.CompanyProfile

internal class EscapeKeyHandler(
    private val shown: PosSettings,
    private val onDismiss: () -> Unit,
    private val currentSettingsState: MutableState<PosSettings>,
    private val profileState: MutableState<CompanyProfile>,
    private val savedProfileState: MutableState<CompanyProfile>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only key-down is matched, so one Escape press triggers the close once rather than on
        // both down and up.
        if (event.type == KeyEventType.KeyDown && event.key == Key.Escape) {
            closeSettingsDialog(shown, onDismiss, currentSettingsState, profileState, savedProfileState)
            // Returning true marks the event consumed; any other key returns false and passes on
            // to other handlers.
            return true
        }
        return false
    }
}
