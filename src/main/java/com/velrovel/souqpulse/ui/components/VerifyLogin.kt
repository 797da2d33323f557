/*
 * Checks credentials through AuthManager and pairs the result with a flag for an admin-password
 * match.
 */
package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.domain.model.StaffUser
import com.velrovel.souqpulse.utils.AuthManager

fun verifyLogin(
    byUsername: Boolean, user: String, secret: String
): Pair<Pair<Boolean, StaffUser?>, Boolean> {
    // Username mode checks both fields. Otherwise the secret alone identifies the user, and user
    // is ignored.
    val r = if (byUsername) AuthManager.verifyUserCredentials(user, secret)
    else AuthManager.verifyLoginUser(secret)
    // Second value: a successful Admin login whose secret is also the admin password
    val adminAttempt =
        r.first && r.second?.role == "Admin" && secret.length >= 6
    return r to (adminAttempt && AuthManager.verifyAdminPassword(secret))
}
