/*
 * Lets the user pick a screenshot file, decodes it and stores the image in shot when decoding
 * succeeds.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.runtime.MutableState

import com.velrovel.souqpulse.utils.AppLanguage

import java.awt.image.BufferedImage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun pickShot(lang: AppLanguage, shot: MutableState<BufferedImage?>) {
    // Choosing and decoding both run on the IO dispatcher, and when no file comes back the
    // function returns early.
    val file = withContext(Dispatchers.IO) { chooseShotFile(lang) } ?: return

    val image = withContext(Dispatchers.IO) { loadShotImage(file) }

    // A file that fails to decode leaves the image already in shot untouched.
    if (image != null) {
        shot.value = image
    }
}
