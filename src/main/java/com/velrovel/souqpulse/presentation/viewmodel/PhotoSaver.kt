/*
 * Chooses, by the service flag, which store turns a decoded image into a saved path, which may be
 * null.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.utils.ServiceJobStore
import com.velrovel.souqpulse.utils.UsedBuyStore
import java.awt.image.BufferedImage

/**
 * Photo saver: service-job photos go to [ServiceJobStore], second-hand
 * purchase ID images to [UsedBuyStore].
 */
internal fun PosViewModel.photoSaver(service: Boolean): (BufferedImage) -> String? {
    val store = ServiceJobStore
    // Bound references give callers a plain function to apply per image.
    return if (service) store::savePhoto else UsedBuyStore::saveIdImage
}
