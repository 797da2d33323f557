/*
 * Returns the chosen stamp path, flagging stampFailed through pickStamp's callback.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState

fun pickStampPath(uploadTitle: String, stampFailed: MutableState<Boolean>): String? =
    pickStamp(uploadTitle) { stampFailed.value = true }
