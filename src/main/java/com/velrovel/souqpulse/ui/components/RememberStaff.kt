/*
 * Stores a server-confirmed staff login through AuthManager, taking id, name and role from the
 * response data. Missing fields become 0 or an empty string.
 */
package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.domain.model.StaffUser
import com.velrovel.souqpulse.utils.AccountApi
import com.velrovel.souqpulse.utils.AuthManager

fun rememberStaff(email: String, secret: String, r: AccountApi.Result): StaffUser =
    AuthManager.rememberServerStaff(
        email, secret, r.data.optLong("id"),
        r.data.optString("name"), r.data.optString("role")
    )
