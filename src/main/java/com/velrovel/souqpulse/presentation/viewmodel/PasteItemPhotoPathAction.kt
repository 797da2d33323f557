/*
 * Reads an image from the clipboard and, when there is one, passes it to the saver picked by the
 * service flag; with no image the result is null.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.utils.PhotoFiles

/** Saves the clipboard image with the product or service photo saver and returns its path. */
internal class PasteItemPhotoPathAction(
    private val viewModel: PosViewModel,
    private val service: Boolean
) {
    operator fun invoke(): String? = PhotoFiles.fromClipboard()?.let {
        viewModel.photoSaver(service)(it)
    }
}
