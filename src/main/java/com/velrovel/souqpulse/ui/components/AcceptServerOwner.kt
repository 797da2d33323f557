/*
 * Passes a secret to AuthManager's server-owner password acceptance and returns its result.
 */
package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.utils.AuthManager

fun acceptServerOwner(secret: String) =
    AuthManager.acceptServerOwnerPassword(secret)
