/*
 * Stores downloaded bytes as a job photo, returning ServiceJobStore's result or null.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.utils.ServiceJobStore
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO

/** Decodes downloaded photo bytes and saves them as a job photo; null when the bytes are not an image. */
internal suspend fun PosViewModel.savePhotoFromBytes(bytes: ByteArray): String? {
    // ImageIO.read returns null when no reader recognises the bytes, ending the call early.
    val image = ImageIO.read(ByteArrayInputStream(bytes)) ?: return null
    return ServiceJobStore.savePhoto(image)
}
