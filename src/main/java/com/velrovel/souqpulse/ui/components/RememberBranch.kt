/*
 * Stores a branch record from server JSON through AuthManager as a StaffUser. Absent fields become
 * 0 or an empty string.
 */
package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.domain.model.StaffUser
import com.velrovel.souqpulse.utils.AuthManager
import org.json.JSONObject

fun rememberBranch(json: JSONObject): StaffUser? =
    AuthManager.rememberServerBranch(
        json.optLong("id"), json.optString("name"), json.optString("email"),
        json.optString("passwordHash"), json.optString("location"), json.optString("phone")
    )
