/*
 * Forwards url, key and uid unchanged to RenewPay.options, returning its nullable result.
 */
package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.utils.RenewPay

internal suspend fun RenewPay.fetchOptions(url:String, key:String, uid:String): RenewPay.Options? = options(url, key, uid)
