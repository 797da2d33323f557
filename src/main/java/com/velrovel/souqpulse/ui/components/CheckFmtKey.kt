/*
 * Checks the current fmtKey text with AuthManager and returns its flag-and-message pair unchanged.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState
import com.velrovel.souqpulse.utils.AuthManager

internal suspend fun checkFmtKey(fmtKey: MutableState<String>): Pair<Boolean, String> {
    return AuthManager.checkMasterKey(fmtKey.value)
}
