/*
 * A suspend passthrough that returns AuthManager's Boolean-and-message pair for a password change
 * unchanged.
 */
package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.utils.AuthManager

suspend fun updatePasswordResult(oldPassword: String, newPassword: String): Pair<Boolean, String> {
    return AuthManager.updatePassword(oldPassword, newPassword)
}
