/*
 * Forwards a URL, key and uid to RenewPay.options and returns the resulting options unchanged.
 */
package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.utils.RenewPay

internal suspend fun renewPayOptions(
    renewPay: RenewPay,
    url: String,
    key: String,
    uid: String
): RenewPay.Options = renewPay.options(url, key, uid)
