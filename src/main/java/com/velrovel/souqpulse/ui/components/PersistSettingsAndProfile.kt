/*
 * Keeps unsaved dialog edits as drafts: settings and company profile are stored only when they
 * differ from the shown or saved copies.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState
import com.velrovel.souqpulse.presentation.viewmodel.PosSettings
import com.velrovel.souqpulse.utils.CompanyProfile
import com.velrovel.souqpulse.utils.Drafts

internal fun persistSettingsAndProfile(
    shown: PosSettings,
    currentSettingsState: MutableState<PosSettings>,
    profileState: MutableState<CompanyProfile>,
    savedProfileState: MutableState<CompanyProfile>
) {
    val chosen = currentSettingsState.value
    // An unchanged selection drops the stored settings draft rather than saving an identical one.
    if (chosen != shown) Drafts.saveSettings(chosen) else Drafts.dropSettings()
    val chosenProfile = profileState.value
    Drafts.profile = if (chosenProfile != savedProfileState.value) chosenProfile else null
}
