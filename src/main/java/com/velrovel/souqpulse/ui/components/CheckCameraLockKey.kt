package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState
import com.velrovel.souqpulse.utils.AuthManager

/** Checks the entered secret against the master key. */
internal suspend fun checkCameraLockKey(secret: MutableState<String>): Pair<Boolean, String> =
    AuthManager.checkMasterKey(secret.value)
