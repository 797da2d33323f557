/*
 * Passes url, key, uid and c straight to RenewPay.paypalLink and returns its string.
 */
package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.utils.RenewPay

internal suspend fun RenewPay.fetchPaypalLink(url:String, key:String, uid:String, c:String):String = paypalLink(url, key, uid, c)
