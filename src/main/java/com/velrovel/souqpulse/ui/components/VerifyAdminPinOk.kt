/*
 * Reports whether a secret passes AuthManager's admin PIN check.
 */
package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.utils.AuthManager

fun verifyAdminPinOk(secret: String): Boolean = AuthManager.verifyAdminPin(secret)
