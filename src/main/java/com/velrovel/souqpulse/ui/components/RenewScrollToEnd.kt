/*
 * Scrolls the given ScrollState to its bottom, but only when payMode holds "mobile".
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

internal suspend fun scrollToEndIfMobile(scroll:ScrollState, payMode:MutableState<String>){
    // maxValue is read after the 250 ms pause, so the scroll target is the range at that moment.
    if(payMode.value=="mobile"){ delay(250); scroll.animateScrollTo(scroll.maxValue) }
}
