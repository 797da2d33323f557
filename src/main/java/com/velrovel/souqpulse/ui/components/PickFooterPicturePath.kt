/*
 * Returns the chosen footer picture path, setting picBad through pickFooterPicture's callback.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState

fun pickFooterPicturePath(picTitle: String, picBad: MutableState<Boolean>): String? =
    pickFooterPicture(picTitle) { picBad.value = true }
