/*
 * Registers a profile from the given inputs, taking phone, address and CR number from the optional
 * JSON object s. Only when that registration succeeds does it store the device token from r and
 * remember the login.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState

import com.velrovel.souqpulse.utils.AccountApi
import com.velrovel.souqpulse.utils.AuthManager

import org.json.JSONObject

// Quick Join: create the profile and, on success, save the device token and remember the login.
internal fun saveQuickJoin(name: String, s: JSONObject?, email: String, password: String, pinState: MutableState<String>, r: AccountApi.Result): Boolean {
            // A null s leaves phone, address and CR number as empty strings.
            val phone = s?.optString("phone") ?: ""
            val em = email.trim().lowercase()
            val addr = s?.optString("address") ?: ""
            val cr = s?.optString("cr_number") ?: ""
            val profileRegistered = AuthManager.registerProfile(name, phone, em, addr, cr, password, pinState.value, true)
            if (profileRegistered) { AuthManager.saveDeviceToken(r.data.optString("device_token")); AuthManager.rememberLogin() }
            return profileRegistered
        }
