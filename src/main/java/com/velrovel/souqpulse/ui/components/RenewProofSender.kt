/*
 * Forwards the proof fields and image bytes unchanged to RenewPay.sendProof, returning whatever
 * string that call yields.
 */
package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.utils.RenewPay

internal suspend fun RenewPay.sendProofOf(url:String, key:String, uid:String, m:String, c:String, ref:String, bytes:ByteArray):String =
    sendProof(url, key, uid, m, c, ref, bytes)
