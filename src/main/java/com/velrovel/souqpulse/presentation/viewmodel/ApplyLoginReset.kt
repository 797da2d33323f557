/*
 * Passes a login-reset JSON payload to RemoteChanges and returns its Boolean result unchanged.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.utils.RemoteChanges
import org.json.JSONObject

internal suspend fun PosViewModel.applyLoginReset(json: JSONObject): Boolean = RemoteChanges.applyLoginReset(json)
