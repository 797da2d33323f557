/*
 * Runs photo choosing and saving off the caller's dispatcher.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Pick photos for a service job/item or second-hand purchase. The
 * photos are chosen and saved on the IO dispatcher; [onPicked] gets
 * the stored paths.
 */
suspend fun PosViewModel.pickItemPhotos(service: Boolean, onPicked: (List<String>) -> Unit) {
    val paths = withContext(Dispatchers.IO) { loadPickedPhotoPaths(service) }
    // Runs after IO finishes. Unreadable or unsaved files are absent, so the list may be empty.
    onPicked(paths)
}
